package ru.ip.server.rest.v2.xapi.batch;

import java.util.Map;

/**
 * Result of one item of a batch: its status and the record's fields (as processed on success, as
 * sent on error).
 */
public abstract class BatchResponseItem {
    private final String status;
    private final Map<String, Object> fields;

    protected BatchResponseItem(String status, Map<String, Object> fields) {
        this.status = status;
        this.fields = fields;
    }

    public String getStatus() {
        return status;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
