/*
 * Carries one record's field map next to the status and messages inherited from BaseResponse;
 * contents stays null until set.
 */
package ru.ip.server.rest.m.v1.response;

import java.util.Map;

/**
 * Mobile API response with one record's fields.
 */
public class SingleRecordResponse extends BaseResponse {
    private Map<String, Object> contents;

    public Map<String, Object> getContents() {
        return contents;
    }

    public void setContents(Map<String, Object> contents) {
        this.contents = contents;
    }
}
