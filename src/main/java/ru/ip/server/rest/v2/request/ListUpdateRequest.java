package ru.ip.server.rest.v2.request;

import java.util.Map;

/**
 * Action on a whole list: the list's filter and the field values to set, handed to the button's
 * script as environment variables.
 */
public class ListUpdateRequest extends DisplayBasedRequest {
    private Map<String, Object> filterFields;
    private Map<String, Object> updateFields;

    public Map<String, Object> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(Map<String, Object> filterFields) {
        this.filterFields = filterFields;
    }

    public Map<String, Object> getUpdateFields() {
        return updateFields;
    }

    public void setUpdateFields(Map<String, Object> updateFields) {
        this.updateFields = updateFields;
    }

    @Override
    public String toString() {
        return "ListUpdateRequest{filterFields=" + filterFields + ", updateFields=" + updateFields + "}";
    }
}
