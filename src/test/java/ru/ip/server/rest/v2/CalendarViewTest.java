/*
 * Checks reads of the shipped default calendar over the week from 1 to 8 April 2024. Each test
 * inserts events straight into system.ipcalendarevent and builds a search window of start and end
 * in epoch milliseconds. It posts that window both to /v2/view/calendar/default, whose events are
 * checked, and to /v2/view/default_calendar, whose contents are checked. names reduces either list
 * to display names.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestSupport;

/**
 * The calendar of the shipped default calendar (Monday to Friday working) read in a week with a holiday, a
 * working Saturday and a meeting: by the calendar request and by the shipped calendar display.
 */
class CalendarViewTest {

    /**
     * Keeps the reply's order, so the list asserts also check the order in which events come back.
     */
    private static List<String> names(JsonNode records) {
        List<String> names = new ArrayList<>();
        records.forEach(r -> names.add(r.path("displayname").asText()));
        return names;
    }

    @Test
    void calendarShowsWorkingDaysAndEventsOfTheWindow() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            // Four events on calendar 1: a holiday on Friday the 5th, a working exception on
            // Saturday the 6th, a meeting on Thursday the 4th, and a May Day holiday outside the
            // window that must appear in neither reply.
            st.execute("INSERT INTO system.ipcalendarevent (calendar_event_id, calendar_id, event_type, day_type, start_time,"
                    + " end_time, display_name, workspace_id, is_active) VALUES"
                    + " (1, 1, 'holiday', 'nonworking', '2024-04-05 00:00', '2024-04-06 00:00', 'Holiday', 1, 1),"
                    + " (2, 1, 'exception', 'working', '2024-04-06 09:00', '2024-04-06 18:00', 'Working Saturday', 1, 1),"
                    + " (3, 1, 'event', 'working', '2024-04-04 10:00', '2024-04-04 11:00', 'Meeting', 1, 1),"
                    + " (4, 1, 'holiday', 'nonworking', '2024-05-01 00:00', '2024-05-02 00:00', 'May Day', 1, 1)");
            // A Joda DateTime built without a zone uses the JVM default zone, so the window runs
            // from local midnight on 1 April to local midnight on 8 April.
            String window = "{\"searchFields\":{\"startdatetime\":" + new DateTime(2024, 4, 1, 0, 0).getMillis()
                    + ",\"enddatetime\":" + new DateTime(2024, 4, 8, 0, 0).getMillis() + "}}";
            ObjectMapper mapper = new ObjectMapper();

            RestTestSupport.Reply reply = rest.post("/v2/view/calendar/default", window);
            assertEquals(200, reply.status, reply.body);
            JsonNode calendar = mapper.readTree(reply.body);
            JsonNode weekDays = calendar.path("metadata").path("weekDays");
            // The weekday metadata reflects the base pattern: day 5 is working and day 6 is not,
            // although an event makes this Saturday working.
            assertTrue(weekDays.path("5").path("workingDay").asBoolean() && !weekDays.path("6").path("workingDay").asBoolean(), reply.body);
            // This request lists the holiday and the working-Saturday exception but leaves out the
            // meeting.
            assertEquals(List.of("Holiday", "Working Saturday"), names(calendar.path("events")));

            reply = rest.post("/v2/view/default_calendar", window);
            assertEquals(200, reply.status, reply.body);
            // The display lists every event inside the window, in start order, so the Thursday
            // meeting comes first.
            assertEquals(List.of("Meeting", "Holiday", "Working Saturday"), names(mapper.readTree(reply.body).path("contents")));

            // A numeric calendar id with empty searchFields is refused with 400.
            assertEquals(400, rest.post("/v2/view/calendar/1", "{\"searchFields\":{}}").status);
        }
    }

    @Test
    void eventEndingAtTheWindowEndIsInTheWindow() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            // The event ends exactly at the window's end, midnight on 8 April, and both reads must
            // still include it.
            st.execute("INSERT INTO system.ipcalendarevent (calendar_event_id, calendar_id, event_type, day_type, start_time,"
                    + " end_time, display_name, workspace_id, is_active) VALUES"
                    + " (1, 1, 'holiday', 'nonworking', '2024-04-07 12:00', '2024-04-08 00:00', 'Sunday afternoon', 1, 1)");
            String window = "{\"searchFields\":{\"startdatetime\":" + new DateTime(2024, 4, 1, 0, 0).getMillis()
                    + ",\"enddatetime\":" + new DateTime(2024, 4, 8, 0, 0).getMillis() + "}}";
            ObjectMapper mapper = new ObjectMapper();

            RestTestSupport.Reply reply = rest.post("/v2/view/calendar/default", window);
            assertEquals(List.of("Sunday afternoon"), names(mapper.readTree(reply.body).path("events")), reply.body);
            reply = rest.post("/v2/view/default_calendar", window);
            assertEquals(List.of("Sunday afternoon"), names(mapper.readTree(reply.body).path("contents")), reply.body);
        }
    }
}
