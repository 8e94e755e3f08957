/*
 * Extends a display data request with a map from string keys to nested field-value maps. The field
 * has package access as well as its accessors.
 */
package ru.ip.server.rest.v2.request;

import java.util.Map;

public class MassUpdateComplexRequest extends DisplayDataRequest {
    Map<String, Map<String, Object>> complexUpdateFields;

    public Map<String, Map<String, Object>> getComplexUpdateFields() {
        return complexUpdateFields;
    }

    public void setComplexUpdateFields(Map<String, Map<String, Object>> complexUpdateFields) {
        this.complexUpdateFields = complexUpdateFields;
    }
}
