/*
 * Combines every access-map entry for one entity field at one workflow step into effective flags.
 * A field is visible if any entry makes it visible. It is read-only or required only if all
 * entries say so. With no entries, the defaults are visible, editable and optional.
 */
package ru.ip.server.access;

import java.util.List;

import ru.ip.server.utils.CommonUtils;

public class EntityFieldAccess {
    private final Integer entityFieldId;
    private final Integer workflowStepId;
    private final List<EntityFieldAccessEntry> accessList;

    public EntityFieldAccess(Integer entityFieldId, Integer workflowStepId, List<EntityFieldAccessEntry> accessList) {
        this.entityFieldId = entityFieldId;
        this.workflowStepId = workflowStepId;
        this.accessList = accessList;
    }

    public Integer getEntityFieldId() {
        return entityFieldId;
    }

    public Integer getWorkflowStepId() {
        return workflowStepId;
    }

    public List<EntityFieldAccessEntry> getAccessList() {
        return accessList;
    }

    /**
     * Any single visible entry wins. For example, entries with visible false and true give true.
     */
    public Boolean isVisible() {
        if (CommonUtils.isEmpty(accessList)) {
            return true;
        }

        for (EntityFieldAccessEntry entityFieldAccessEntry : accessList) {
            if (entityFieldAccessEntry.getVisible()) {
                return true;
            }
        }

        return false;
    }

    /**
     * One entry that is not read-only makes the field editable. For example, read-only true and
     * false give false.
     */
    public Boolean isReadOnly() {
        if (CommonUtils.isEmpty(accessList)) {
            return false;
        }

        for (EntityFieldAccessEntry entityFieldAccessEntry : accessList) {
            if (!entityFieldAccessEntry.getReadOnly()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The field is required only when every entry requires it. With required true and false the
     * result is false.
     */
    public Boolean isRequired() {
        if (CommonUtils.isEmpty(accessList)) {
            return false;
        }

        for (EntityFieldAccessEntry entityFieldAccessEntry : accessList) {
            if (!entityFieldAccessEntry.getRequired()) {
                return false;
            }
        }

        return true;
    }

    public boolean isEmpty() {
        return CommonUtils.isEmpty(accessList);
    }
}
