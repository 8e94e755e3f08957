package ru.ip.server.rest.v2.request;

import java.util.Map;

/**
 * Request on one record of a display: the record's field values, on top of the search fields from
 * DisplayBasedRequest. fields stays null when absent from the request.
 */
public class SingleRecordRequest extends DisplayBasedRequest {
    private Map<String, Object> fields;

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "SingleRecordRequest{fields=" + fields + ", searchFields=" + getSearchFields() + "}";
    }
}
