/*
 * Kinds of workflow step, with a lenient parser that turns null, empty or unrecognized text into
 * STATE.
 */
package ru.ip.server.logic.workflow;

public enum StepType {
    STATE, DECISION;

    public static StepType fromString(String text) {
        if (text == null || text.isEmpty()) {
            return STATE;
        }
        for (StepType b : StepType.values()) {
            if (b.name().equalsIgnoreCase(text)) {
                return b;
            }
        }
        return STATE;
    }
}
