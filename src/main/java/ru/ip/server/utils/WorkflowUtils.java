package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.system.WorkFlowTransitionAccessSystemLogic;
import ru.ip.server.logic.system.WorkflowTransitionSystemLogic;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.TransitionType;

/**
 * Checks and field fill-ins for workflow, transition and transition access records.
 */
public class WorkflowUtils {

    /**
     * A workflow id given as a short name is stored as the workflow's numeric id.
     */
    public static void setWorkflowId(EntityDTO record) {
        Object workflowId = record.get(FieldNameConstants.WORKFLOW_ID);
        if (!CommonUtils.isEmpty(workflowId)) {
            record.setWorkflowId(workflowId);
        }
    }

    /**
     * Active automatic transitions run one after another without a user, so a cycle of them would
     * never stop: such a workflow is rejected, naming the steps of the cycle.
     */
    public static void checkLoops(Integer workflowId) {
        Map<Integer, List<Integer>> automaticMoves = new HashMap<>();
        QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITION)
                .where(WorkflowTransitionSystemLogic.WORKFLOW_ID_FIELD + "=:_wf_id and isActive=1").bind("_wf_id", workflowId)
                .getRecordList().stream()
                .filter(t -> TransitionType.AUTOMATIC.name().equalsIgnoreCase(t.getAsString(WorkflowTransitionSystemLogic.TRANSITION_TYPE_FIELD)))
                .forEach(t -> automaticMoves.computeIfAbsent(t.getAsInteger(WorkflowTransitionSystemLogic.FROM_STEP_ID_FIELD),
                        k -> new ArrayList<>()).add(t.getAsInteger(WorkflowTransitionSystemLogic.TO_STEP_ID_FIELD)));
        Set<Integer> done = new HashSet<>();
        for (Integer stepId : automaticMoves.keySet()) {
            List<Integer> loop = findLoop(stepId, automaticMoves, new ArrayList<>(), done);
            if (loop != null) {
                throw new ValidationException("Автоматические переходы образуют цикл по шагам: " + loop);
            }
        }
    }

    private static List<Integer> findLoop(Integer stepId, Map<Integer, List<Integer>> moves, List<Integer> path, Set<Integer> done) {
        if (path.contains(stepId)) {
            List<Integer> loop = new ArrayList<>(path.subList(path.indexOf(stepId), path.size()));
            loop.add(stepId);
            return loop;
        }
        if (done.contains(stepId)) {
            return null;
        }
        path.add(stepId);
        for (Integer nextStepId : moves.getOrDefault(stepId, new ArrayList<>())) {
            List<Integer> loop = findLoop(nextStepId, moves, path, done);
            if (loop != null) {
                return loop;
            }
        }
        path.remove(path.size() - 1);
        done.add(stepId);
        return null;
    }

    /**
     * A transition access row takes the workflow of its transition, and the transition's strategy
     * when it has none of its own.
     */
    public static void beforeSaveSetTransitionAccessFields(EntityDTO transitionAccess) {
        Transition transition = new Transition(transitionAccess.getAsInteger(WorkFlowTransitionAccessSystemLogic.TRANSITION_ID_FIELD));
        transitionAccess.set(WorkflowTransitionSystemLogic.WORKFLOW_ID_FIELD, transition.getWorkflowId());
        if (transition.getStrategy() != null) {
            transitionAccess.setIfEmpty(WorkFlowTransitionAccessSystemLogic.TRANSITION_STRATEGY_FIELD, transition.getStrategy().name());
        }
    }
}
