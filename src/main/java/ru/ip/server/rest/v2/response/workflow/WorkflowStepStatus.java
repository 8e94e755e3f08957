/*
 * Status of a workflow step relative to a record's current step.
 */
package ru.ip.server.rest.v2.response.workflow;

public enum WorkflowStepStatus {
    NOT_VISITED,
    VISITED,
    CURRENT,
    ROLLBACK
}
