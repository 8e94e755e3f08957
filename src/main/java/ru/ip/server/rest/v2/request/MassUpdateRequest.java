package ru.ip.server.rest.v2.request;

import java.util.List;
import java.util.Map;

/**
 * Action on the chosen rows of a list: their key values and the field values to set.
 */
public class MassUpdateRequest extends DisplayBasedRequest {
    private List<Object> entityIds;
    private Map<String, Object> updateFields;

    public List<Object> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<Object> entityIds) {
        this.entityIds = entityIds;
    }

    public Map<String, Object> getUpdateFields() {
        return updateFields;
    }

    public void setUpdateFields(Map<String, Object> updateFields) {
        this.updateFields = updateFields;
    }

    @Override
    public String toString() {
        return "MassUpdateRequest{entityIds=" + entityIds + ", updateFields=" + updateFields + "}";
    }
}
