package ru.ip.server.rest.v2.xapi.batch;

import java.util.Map;

/**
 * An item that was processed, with the fields that the logic returned.
 */
public class SuccessItem extends BatchResponseItem {

    public SuccessItem(Map<String, Object> fields) {
        super("SUCCESS", fields);
    }
}
