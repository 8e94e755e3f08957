/*
 * Holds one access-map row for a field at a workflow step, storing visibility as the opposite of
 * the hidden flag it is given.
 */
package ru.ip.server.access;

public class EntityFieldAccessEntry {
    private final Integer entityFieldId;
    private final Integer workflowStepId;
    private final Boolean isVisible;
    private final Boolean isReadOnly;
    private final Boolean isRequired;

    /**
     * The hidden flag is negated here, so a null isHidden would throw a NullPointerException on
     * unboxing.
     */
    public EntityFieldAccessEntry(Integer entityFieldId, Integer workflowStepId, Boolean isHidden, Boolean isReadOnly, Boolean isRequired) {
        this.entityFieldId = entityFieldId;
        this.workflowStepId = workflowStepId;
        this.isVisible = !isHidden;
        this.isReadOnly = isReadOnly;
        this.isRequired = isRequired;
    }

    public Integer getEntityFieldId() {
        return entityFieldId;
    }

    public Integer getWorkflowStepId() {
        return workflowStepId;
    }

    public Boolean getVisible() {
        return isVisible;
    }

    public Boolean getReadOnly() {
        return isReadOnly;
    }

    public Boolean getRequired() {
        return isRequired;
    }
}
