/*
 * Carries what is needed to initialize a record: an initialization type, a parent display of any
 * type, the parent table name and fields, and search fields, on top of the shared options. Only
 * the table name and search fields have setters; the other three have getters only.
 */
package ru.ip.server.rest.v2.request;

import java.util.Map;

import ru.ip.server.logic.EntityInitializationType;

public class RecordInitializationRequest extends DefaultRequest {
    private EntityInitializationType initType;
    private Object parentDisplay;
    private String parentTableName;
    private Map<String, Object> parentFields;
    private Map<String, Object> searchFields;

    public EntityInitializationType getInitType() {
        return initType;
    }

    public String getParentTableName() {
        return parentTableName;
    }

    public void setParentTableName(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    public Object getParentDisplay() {
        return parentDisplay;
    }

    public Map<String, Object> getParentFields() {
        return parentFields;
    }

    public Map<String, Object> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(Map<String, Object> searchFields) {
        this.searchFields = searchFields;
    }

    /**
     * Prints parentDisplay under the label parentDisplayId and leaves out parentTableName and
     * searchFields.
     */
    @Override
    public String toString() {
        return "RecordInitializationRequest [initType=" + initType + ", parentDisplayId=" + parentDisplay
                + ", parentFields=" + parentFields + "]";
    }

}
