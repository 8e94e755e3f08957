/*
 * Wraps one wizard_transition record. The constructor copies its key, wizard, from and to step ids
 * and the is_transition_possibility script text into final fields. getTransitionPossibility then
 * decides whether the move is allowed by evaluating that script with JavaInterpreter.evalCondition
 * against the given ServerDTO.
 */
package ru.ip.server.logic.wizard;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;

/**
 * A move of a wizard from one step to another, loaded from a wizard_transition record.
 */
public class WizardTransition {

    private final Integer wizardTransitionId;
    private final Integer wizardId;
    private final Integer fromStepId;
    private final Integer toStepId;
    private final String transitionPossibilityCondition;

    public WizardTransition(EntityDTO transitionRecord) {
        this.wizardTransitionId = transitionRecord.getKeyValue();
        this.wizardId = transitionRecord.getAsInteger("wizard_id");
        this.fromStepId = transitionRecord.getAsInteger("from_step_id");
        this.toStepId = transitionRecord.getAsInteger("to_step_id");
        this.transitionPossibilityCondition = transitionRecord.getAsString("is_transition_possibility");
    }

    /**
     * An empty is_transition_possibility condition allows the move.
     */
    public boolean getTransitionPossibility(ServerDTO serverDTO) {
        // The script is not run when the condition is empty. Otherwise only a result equal to
        // Boolean.TRUE allows the move; false, null or a non-Boolean result refuses it.
        return CommonUtils.isEmpty(transitionPossibilityCondition)
                || Boolean.TRUE.equals(JavaInterpreter.evalCondition(transitionPossibilityCondition, serverDTO));
    }

    public Integer getWizardTransitionId() {
        return wizardTransitionId;
    }

    public Integer getWizardId() {
        return wizardId;
    }

    public Integer getFromStepId() {
        return fromStepId;
    }

    public Integer getToStepId() {
        return toStepId;
    }
}
