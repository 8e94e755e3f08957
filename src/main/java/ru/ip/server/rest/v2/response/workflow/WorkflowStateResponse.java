/*
 * Assembles the workflow state of one entity record for the REST response: the workflow's
 * transitions keyed by short name, and each step's state keyed by internal name. The constructor
 * fills the transitions from the workflow alone. It then reads the record's transition log to
 * learn which steps were visited, and combines that with the record's current step id to give each
 * step a status.
 */
package ru.ip.server.rest.v2.response.workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.utils.QueryUtils;

public class WorkflowStateResponse extends BaseServerResponse {

    private final String tableName;
    private final Integer id;
    private final Integer workflowId;
    private final Map<String, WorkflowTransitions> transitions;
    private final Map<String, EntityWorkflowStepState> states;

    public WorkflowStateResponse(EntityDTO entityRecord, Workflow workflow) {
        tableName = entityRecord.getTableName();
        id = entityRecord.getKeyValue();
        workflowId = workflow.getWorkflowId();
        this.transitions = fillTransitions(workflow);
        this.states = fillStates(workflow, entityRecord);
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getId() {
        return id;
    }

    public Integer getWorkflowId() {
        return workflowId;
    }

    public Map<String, EntityWorkflowStepState> getStates() {
        return states;
    }

    public Map<String, WorkflowTransitions> getTransitions() {
        return transitions;
    }

    /**
     * Keeps only transitions whose two ends are both steps of this workflow, so
     * WorkflowTransitions always finds both steps in the step map. Short names must be unique
     * among the transitions kept, because Collectors.toMap throws IllegalStateException on a
     * repeated key.
     */
    private Map<String, WorkflowTransitions> fillTransitions(Workflow workflow) {
        Set<Integer> stepsIds = workflow.getStepList().keySet();
        return workflow.getTransitionList().values().stream()
                .filter(transition -> stepsIds.contains(transition.getFromStepId()) &&
                        stepsIds.contains(transition.getToStepId()))
                .collect(Collectors.toMap(
                        Transition::getShortName,
                        t -> new WorkflowTransitions(t, workflow.getStepList())));
    }

    /**
     * Every step's state is built against the same current step and visited map. Internal names
     * must be unique, or toMap throws.
     */
    private Map<String, EntityWorkflowStepState> fillStates(Workflow workflow, EntityDTO entityRecord) {
        Map<Integer, Step> visitedSteps = getVisitedSteps(workflow, entityRecord);
        Step currentStep = getCurrentStepName(workflow, entityRecord);
        return workflow.getStepList().values().stream()
                .map(step -> new EntityWorkflowStepState(step, currentStep, visitedSteps))
                .collect(Collectors.toMap(
                        EntityWorkflowStepState::getInternalName,
                        Function.identity()));
    }

    /**
     * Reads the ids of transitions logged for this record and drops ids the workflow does not
     * know. It then counts both the from and the to step of each transition as visited, keeping
     * only steps the workflow has. Steps are keyed by id, so a step reached by several logged
     * transitions appears once; for example, log entries A→B and B→C yield A, B and C.
     */
    private Map<Integer, Step> getVisitedSteps(Workflow workflow, EntityDTO entityRecord) {
        return QueryUtils.select("transitionId")
                .from("entitytransitionlog")
                .andWhere("entityTypeId = :eti").bind("eti", entityRecord.getEntityTypeId())
                .where("entityId = :eid").bind("eid", entityRecord.getKeyValue())
                .getIntegerList().stream()
                .filter(transitionId -> workflow.getTransitionList().containsKey(transitionId))
                .map(transitionId -> workflow.getTransitionList().get(transitionId))
                .flatMap(transition -> Stream.of(transition.getFromStepId(), transition.getToStepId()))
                .filter(workflow::hasStep)
                .map(workflow::getStep)
                .reduce(new HashMap<>(), (map, step) -> {
                    map.put(step.getStepId(), step);
                    return map;
                }, (x, y) -> y);
    }

    /**
     * Returns null when the record's step id is not among the workflow's steps.
     */
    private Step getCurrentStepName(Workflow workflow, EntityDTO entityRecord) {
        return workflow.getStepList().get(entityRecord.getWorkflowStepId());
    }
}
