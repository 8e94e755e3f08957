/*
 * Builds the client view of one workflow step for a given record: the step's names, sort order,
 * hidden flag and a status. The status is derived from the record's current step and the steps it
 * has already passed through. WorkflowStateResponse creates one instance per workflow step and
 * passes the same current step and visited-step map to each.
 */
package ru.ip.server.rest.v2.response.workflow;

import java.util.Map;
import java.util.Objects;

import ru.ip.server.logic.workflow.Step;
import ru.ip.server.utils.CommonUtils;

public class EntityWorkflowStepState {

    private final String internalName;
    private final String displayName;
    private final WorkflowStepStatus status;
    private final Integer sortOrder;
    /**
     * Stored as false when the step's hidden flag is null.
     */
    private final boolean isNotShown;

    public EntityWorkflowStepState(Step step, Step currentStep, Map<Integer, Step> visitedStepNames) {
        this.internalName = step.getInternalName();
        this.displayName = step.getDisplayName();
        this.sortOrder = step.getSortOrder();
        // Must run after internalName is assigned, because the status check compares the current
        // step's internal name against that field.
        this.status = setWorkflowStepStatus(step, currentStep, visitedStepNames);
        this.isNotShown = CommonUtils.nullSub(step.getIsHidden(), false);
    }


    public String getInternalName() {
        return internalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public WorkflowStepStatus getStatus() {
        return status;
    }

    public Boolean getIsNotShown() {
        return isNotShown;
    }

    @Override
    public String toString() {
        return "EntityWorkflowStepState{" +
                "internalName='" + internalName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", status=" + status +
                ", sortOrder=" + sortOrder +
                ", isNotShown=" + isNotShown +
                '}';
    }

    /**
     * Checks run in order. A step with the current step's internal name is CURRENT. A visited step
     * whose sort order is higher than the current step's is ROLLBACK; for example, current order 2
     * and visited order 5 gives ROLLBACK. Any other visited step is VISITED, and every remaining
     * step is NOT_VISITED. A visited step with a null sort order falls through to VISITED.
     */
    private WorkflowStepStatus setWorkflowStepStatus(Step step, Step currentStep, Map<Integer, Step> visitedStepNames) {
        WorkflowStepStatus status;
        if (currentStep.getInternalName().equals(internalName)) {
            status = WorkflowStepStatus.CURRENT;
        } else if (visitedStepNames.containsKey(step.getStepId()) && Objects.nonNull(visitedStepNames.get(step.getStepId()).getSortOrder()) &&
                currentStep.getSortOrder() < visitedStepNames.get(step.getStepId()).getSortOrder()) {
            status = WorkflowStepStatus.ROLLBACK;
        } else {
            if (visitedStepNames.containsKey(step.getStepId())) {
                status = WorkflowStepStatus.VISITED;
            } else {
                status = WorkflowStepStatus.NOT_VISITED;
            }
        }
        return status;
    }

}
