package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

/**
 * A calendar's metadata and its events (field values of each event) in the requested time frame.
 */
public class CalendarResponse extends CommonRecordResponse {
    private List<Map<String, Object>> events;

    public CalendarResponse() {
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public void setEvents(List<Map<String, Object>> events) {
        this.events = events;
    }
}
