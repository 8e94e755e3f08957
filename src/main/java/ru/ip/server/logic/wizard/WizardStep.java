package ru.ip.server.logic.wizard;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * A step of a wizard, loaded from a wizard_step record.
 */
public class WizardStep {

    /** The variable that automatic_step_calculation sets to the short name of the next step. */
    private static final String AUTOMATIC_STEP_VAR_NAME = "automaticStepSN";

    private final Integer wizardStepId;
    private final Integer wizardId;
    private final WizardStepType wizardStepType;
    private final List<String> requiredFields;
    private final String automaticStepCalculation;

    public WizardStep(EntityDTO stepRecord) {
        this.wizardStepId = stepRecord.getKeyValue();
        this.wizardId = stepRecord.getAsInteger("wizard_id");
        this.wizardStepType = WizardStepType.fromString(stepRecord.getAsString("step_type"));
        String required = stepRecord.getAsString("required_fields");
        this.requiredFields = CommonUtils.isEmpty(required) ? Collections.emptyList()
                : Arrays.stream(required.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        this.automaticStepCalculation = stepRecord.getAsString("automatic_step_calculation");
    }

    /**
     * Runs automatic_step_calculation on the record and gives the id of the step (of this wizard)
     * whose short name it returned, or null when there is none.
     */
    public Integer getAutomaticStepTransition(ServerDTO serverDTO) {
        String stepShortName = CastUtils.getStringValue(
                JavaInterpreter.evalBase(automaticStepCalculation, serverDTO, AUTOMATIC_STEP_VAR_NAME));
        if (CommonUtils.isEmpty(stepShortName)) {
            return null;
        }
        EntityDTO step = QueryUtils.select().from(EntityNameConstants.WIZARD_STEP_NAME)
                .where("wizard_id=:_w_id").bind("_w_id", wizardId)
                .andWhere("shortName=:_sn").bind("_sn", stepShortName).getRecord();
        return CommonUtils.isEmpty(step) ? null : step.getKeyValue();
    }

    public Integer getWizardStepId() {
        return wizardStepId;
    }

    public WizardStepType getWizardStepType() {
        return wizardStepType;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }
}
