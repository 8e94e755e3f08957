/*
 * Loads one workflow step record, either by id or from a record already fetched, and copies its
 * fields into a read-only object. Loading also queries the step's active outgoing transitions in
 * sort order and builds a Transition for each one. Each Transition in turn loads its own access
 * entries, so constructing a Step issues several database queries. Jackson annotations keep the
 * calculation settings out of JSON and expose visibility as isVisible.
 */
package ru.ip.server.logic.workflow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

public class Step {

    private Integer  stepId;
    private Integer  workflowId;
    private String   internalName;
    private String   shortName;
    private String   displayName;
    private Integer  sortOrder;
    private Boolean  isHidden;
    private StepType stepType;
    private String   outTransitionCalculation;
    private String   defaultOutTransitionName;
    /**
     * Keyed by transition id. The LinkedHashMap keeps the order from the sortOrder query, so the
     * list and id getters return transitions in that order.
     */
    private final Map<Integer, Transition> outTransitions = new LinkedHashMap<>();

    public Step(Integer workflowStepId) {
        stepId = workflowStepId;
        // An empty result rejects the id before setContents runs; setContents then sets stepId
        // again from the record itself.
        EntityDTO stepDTO = QueryUtils.select().from(EntityNameConstants.WORKFLOWSTEP).whereId(stepId).getRecord();
        if (stepDTO.isEmpty()) {
            throw new IllegalArgumentException("WorkFlowStep with workflowStepId="+workflowStepId+" not found.");
        }
        setContents(stepDTO);
    }

    public Step(EntityDTO step) {
        setContents(step);
    }

    /**
     * Requires a non-null, non-empty record, otherwise it throws IllegalArgumentException. Each
     * constructor calls it once, and transitions are added to the map rather than replacing it.
     */
    private void setContents(EntityDTO step) {
        if (null == step || step.isEmpty()) {
            throw new IllegalArgumentException("WorkflowStep is NULL");
        }

        stepId = step.getId();
        shortName = step.getShortName();
        displayName = step.getAsString(FieldNameConstants.DISPLAY_NAME);
        workflowId = step.getAsInteger("workflowId");
        internalName = step.getAsString("internalName");
        sortOrder = step.getAsInteger("sortOrder");
        // A null flag is replaced by false, so a missing value means the step is shown.
        isHidden = step.getAsBooleanNullSub("isNotShown", false);
        // Missing or unknown text becomes STATE.
        stepType = StepType.fromString(step.getAsString("stepType"));
        outTransitionCalculation = step.getAsString("outTransitionCalculation");
        defaultOutTransitionName = step.getAsString("defaultOutTransition");

        // Only active transitions leaving this step are loaded, ordered by sortOrder, with the
        // step id bound as a named parameter.
        List<EntityDTO> transitionList = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITION)
                .where("fromStepId=:_f_step_id AND isActive=1").bind("_f_step_id", stepId).orderBy("sortOrder")
                .getRecordList();

        for (EntityDTO transitionDTO : transitionList) {
            Transition transition = new Transition(transitionDTO);
            // A duplicate transition id would overwrite the earlier entry but keep that entry's
            // original position.
            outTransitions.put(transition.getTransitionId(), transition);
        }
    }

    public Integer getStepId() {
        return stepId;
    }

    public String getShortName() {
        return shortName;
    }

    public Integer getWorkflowId() {
        return workflowId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getInternalName() {
        return internalName;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * Checks only this step's active outgoing transitions.
     */
    public Boolean hasTransition(Integer transitionId) {
        return outTransitions.containsKey(transitionId);
    }

    public Transition getTransition(Integer transitionId) {
        return outTransitions.get(transitionId);
    }

    @JsonIgnore
    public Boolean getIsHidden() {
        return isHidden;
    }

    @JsonProperty("isVisible")
    public boolean isVisible() {
        return !getIsHidden();
    }

    public StepType getStepType() {
        return stepType;
    }

    @JsonIgnore
    public List<Transition> getOutTransitionList() {
        // Returns a new list, so changing it does not change the step's transition map.
        return new ArrayList<>(outTransitions.values());
    }

    public List<Integer> getOutTransitionIds() {
        return new ArrayList<>(outTransitions.keySet());
    }

    @JsonIgnore
    public String getOutTransitionCalculation() {
        return outTransitionCalculation;
    }

    @JsonIgnore
    public String getDefaultOutTransitionName() {
        return defaultOutTransitionName;
    }

    @Override
    public String toString() {
        return "Step{" + "stepId=" + stepId + ", workflowId=" + workflowId + ", internalName='" + internalName + '\''
                + ", shortName='" + shortName + '\'' + ", displayName='" + displayName + '\'' + ", sortOrder="
                + sortOrder + ", isNotShown=" + isHidden + ", outTransitions=" + outTransitions + '}';
    }

}
