package ru.ip.server.rest.v2.response.wizard;

import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.rest.v2.response.BaseServerResponse;

/**
 * State of a user's wizard after a step: the wizard, the step it stands on, the user's wizard
 * short name and the values of the record being edited.
 */
public class CompleteWizardResponse extends BaseServerResponse {
    private final Integer wizardId;
    private final String wizardShortName;
    private final Integer currentStepId;
    private final String entityWizardShortName;
    private final Map<String, Object> fields;

    public CompleteWizardResponse(Wizard wizard, Integer currentStepId, String entityWizardShortName,
                                  EntityDTO currentEditingEntity) {
        this.wizardId = wizard.getWizardId();
        this.wizardShortName = wizard.getShortName();
        this.currentStepId = currentStepId;
        this.entityWizardShortName = entityWizardShortName;
        this.fields = currentEditingEntity == null ? null : currentEditingEntity.getFieldList();
    }

    public Integer getWizardId() {
        return wizardId;
    }

    public String getWizardShortName() {
        return wizardShortName;
    }

    public Integer getCurrentStepId() {
        return currentStepId;
    }

    public String getEntityWizardShortName() {
        return entityWizardShortName;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
