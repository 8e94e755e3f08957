/*
 * Wraps one calendar id so that its holiday and exception events can be fetched from a given
 * moment onward. The id, the timestamp and the two exception type names are passed as named
 * bindings to a query constant of CalendarEvent.
 */
package ru.ip.server.calendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import ru.ip.server.utils.CastUtils;

/**
 * The holidays and exceptions of one calendar.
 */
public class CalendarEvents {

    private final Integer calendarId;

    private CalendarEvents(Integer calendarId) {
        this.calendarId = calendarId;
    }

    public static CalendarEvents getCalendarEvents(Integer calendarId) {
        return new CalendarEvents(calendarId);
    }

    /**
     * Holidays and exceptions that end after dateTime, by start time.
     */
    public List<CalendarEvent> getForwardEvens(DateTime dateTime) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("cal_id", calendarId);
        bindings.put("st_time", CastUtils.getTimestampValue(dateTime));
        // Only the HOLIDAY and EXCEPTION names are bound here, which keeps ordinary EVENT rows out
        // of the list.
        bindings.put("ev_types", CalendarEventType.getExceptionTypes());
        return CalendarEvent.getCalendarEventList(CalendarEvent.CAL_FORWARD_FRAME_QUERY_WITH_EVTYPE, bindings);
    }
}
