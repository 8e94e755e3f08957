package ru.ip.server.rest.v2.xapi.batch;

import java.util.Map;

/**
 * An item that failed, with the fields as sent and the cause of the failure.
 */
public class ErrorItem extends BatchResponseItem {
    private final String error;

    public ErrorItem(Map<String, Object> fields, String error) {
        super("ERROR", fields);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
