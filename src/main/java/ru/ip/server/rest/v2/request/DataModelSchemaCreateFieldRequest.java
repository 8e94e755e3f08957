package ru.ip.server.rest.v2.request;

import java.util.Map;

/**
 * A new entity field for the data model schema: the field record's values, and whether a unique
 * constraint is added on it. isUnique defaults to false when absent.
 */
public class DataModelSchemaCreateFieldRequest {
    private Map<String, Object> fields;
    private Boolean isUnique = false;

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Boolean getIsUnique() {
        return isUnique;
    }

    public void setIsUnique(Boolean isUnique) {
        this.isUnique = isUnique;
    }
}
