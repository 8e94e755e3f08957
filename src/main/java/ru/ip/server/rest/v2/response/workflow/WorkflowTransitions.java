/*
 * Client view of one workflow transition: its start and end steps by internal name, plus the
 * transition's display name.
 */
package ru.ip.server.rest.v2.response.workflow;

import java.util.Map;

import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Transition;

public class WorkflowTransitions {

    private final String from;
    private final String to;
    private final String displayName;

    /**
     * Both step ids must be keys of stepList; fillTransitions filters the transitions so that this
     * holds.
     */
    public WorkflowTransitions(Transition transition, Map<Integer, Step> stepList) {
        this.from = stepList.get(transition.getFromStepId()).getInternalName();
        this.to = stepList.get(transition.getToStepId()).getInternalName();
        this.displayName = transition.getDisplayName();
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getDisplayName() {
        return displayName;
    }
}
