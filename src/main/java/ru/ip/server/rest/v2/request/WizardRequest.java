package ru.ip.server.rest.v2.request;

import java.util.Map;

/**
 * Wizard request: the record the wizard holds (id or short name), the step of the user's wizard
 * (id or short name) and the field values entered on it.
 */
public class WizardRequest {
    private String recordIdOrName;
    private String entityWizardStepIdOrShortName;
    private Map<String, Object> fields;

    public String getRecordIdOrName() {
        return recordIdOrName;
    }

    public void setRecordIdOrName(String recordIdOrName) {
        this.recordIdOrName = recordIdOrName;
    }

    public String getEntityWizardStepIdOrShortName() {
        return entityWizardStepIdOrShortName;
    }

    public void setEntityWizardStepIdOrShortName(String entityWizardStepIdOrShortName) {
        this.entityWizardStepIdOrShortName = entityWizardStepIdOrShortName;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }
}
