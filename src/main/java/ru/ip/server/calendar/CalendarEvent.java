/*
 * Loads calendar event records and wraps each one as an object with its calendar id, day type,
 * event type, start, end and derived interval. It can be built by loading a record by id, from an
 * already fetched EntityDTO, or from explicit values. setContents maps the record fields and
 * derives the interval; an event with neither start nor end becomes all-day with no interval. The
 * static finders pick one of the where clauses below, bind its named parameters and build every
 * returned record through the EntityDTO constructor, ordered by startTime unless told otherwise.
 */
package ru.ip.server.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.AccessUtils;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class CalendarEvent {

    private static final Log log = Log.getLogger(CalendarEvent.class.getName());

    /**
     * Appended to a base clause, this needs an ev_types binding, which the finders add only when a
     * non-empty type list is given.
     */
    public final static String EVTYPE_QUERY = "EVENTTYPE in (:ev_types)";
    /**
     * Matches active events of one calendar that start before st_time.
     */
    public final static String CAL_BACK_FRAME_QUERY = "calendarId=:cal_id and STARTTIME<:st_time and isActive=1";
    public final static String CAL_BACK_FRAME_QUERY_WITH_EVTYPE = CAL_BACK_FRAME_QUERY + " and " + EVTYPE_QUERY;
    /**
     * Matches active events of one calendar that end after st_time.
     */
    public final static String CAL_FORWARD_FRAME_QUERY = "calendarId=:cal_id and ENDTIME>:st_time and isActive=1";
    public final static String CAL_FORWARD_FRAME_QUERY_WITH_EVTYPE = CAL_FORWARD_FRAME_QUERY + " and " + EVTYPE_QUERY;
    /**
     * Matches events covering a moment: getCalendarEventOnDay binds st_time and en_time to the
     * same instant t, so it keeps events with start <= t < end.
     */
    public final static String CAL_INTERNAL_TIME_FRAME_QUERY = "calendarId=:cal_id and ENDTIME>:en_time and STARTTIME<=:st_time and isActive=1";
    public final static String CAL_INTERNAL_TIME_FRAME_QUERY_WITH_EVTYPE = CAL_INTERNAL_TIME_FRAME_QUERY + " and " + EVTYPE_QUERY;
    /**
     * The three OR branches keep events that span st_time, lie inside the window, or span en_time.
     * For a 10:00–12:00 window, 9:00–10:30 matches the first, 10:30–11:00 the second and
     * 11:30–13:00 the third, while 9:00–10:00 matches none because its end is not after 10:00.
     */
    public final static String TIME_FRAME_QUERY = "(ENDTIME>:st_time AND STARTTIME<=:st_time OR ENDTIME<=:en_time AND STARTTIME>=:st_time OR ENDTIME>:en_time AND STARTTIME<=:en_time) AND isActive=1 and workspaceId IN (:ws_ids)";
    /**
     * Same overlap test, but an event also counts for the calendar when its relatedCalendarIds
     * equals cal_id, and only workspaces in ws_ids are searched.
     */
    public final static String CAL_TIME_FRAME_QUERY = "(calendarId=:cal_id OR relatedCalendarIds=:cal_id) and (ENDTIME>:st_time AND STARTTIME<=:st_time OR ENDTIME<=:en_time AND STARTTIME>=:st_time OR ENDTIME>:en_time AND STARTTIME<=:en_time) AND isActive=1 and workspaceId IN (:ws_ids)";
    public final static String CAL_TIME_FRAME_QUERY_WITH_EVTYPE = CAL_TIME_FRAME_QUERY + " and " + EVTYPE_QUERY;


    /**
     * Every load selects these fields; setContents reads each of them plus the record key.
     */
    private final static List<String> CALENDAR_EVENT_SELECT_FIELDS = Arrays.asList(
            "calendarId", "dayType", "eventType", "startTime", "endTime", "repeatType",
            FieldNameConstants.DISPLAY_NAME, FieldNameConstants.WORKSPACE_ID);

    private Integer calendarId;
    private Integer id;
    /**
     * Stays false for events built from explicit values, since only setContents changes it.
     */
    private Boolean isAllDay = false;

    private DayType dayType;
    private CalendarEventType eventType;
    private DateTime start;
    private DateTime end;
    /**
     * Null for all-day events and whenever calcInterval cannot build an interval.
     */
    private Interval interval;
    private String title;
    private String description;
    private String recurrenceRule;


    /**
     * Throws ServerException when no record has this id.
     */
    public CalendarEvent(Integer eventId) {
        EntityDTO calendarEvent = QueryUtils.select(CALENDAR_EVENT_SELECT_FIELDS)
                .from(EntityNameConstants.CALENDAREVENT)
                .whereId(eventId)
                .getRecord();
        if (CommonUtils.isEmpty(calendarEvent)) {
            throw new ServerException("CalendarEvent with ID " + eventId + " not found.");
        }
        setContents(calendarEvent);
    }

    public CalendarEvent(EntityDTO calendarEvent) {
        setContents(calendarEvent);
    }

    /**
     * Builds an event without a database record, so id and recurrenceRule stay null. The interval
     * is built directly here, so Joda's exception for an end before the start reaches the caller
     * instead of being logged.
     */
    public CalendarEvent(Integer calendarId, CalendarEventType eventType, DayType dayType, String title,
                         DateTime startDateTime, DateTime endDateTime) {
        this.calendarId = calendarId;
        this.eventType = eventType;
        this.dayType = dayType;
        this.title = title;
        this.description =title;
        this.start = startDateTime;
        this.end = endDateTime;
        this.interval = new Interval(start, end);
    }

    private void setContents(EntityDTO calendarEvent) {
        calendarId = calendarEvent.getAsInteger("calendarId");
        id = calendarEvent.getKeyValue();
        dayType = DayType.fromString(calendarEvent.getAsString("dayType"));
        eventType = CalendarEventType.fromString(calendarEvent.getAsString("eventType"));

        start = CastUtils.getDateTime(calendarEvent.getAsTimestamp("startTime"));
        end = CastUtils.getDateTime(calendarEvent.getAsTimestamp("endTime"));
        // Only when both times are missing is the event all-day; with just one missing it is not
        // all-day but still gets a null interval from calcInterval.
        if (start == null && end == null) {
            isAllDay = true;
            interval = null;
        } else {
            isAllDay = false;
            interval = calcInterval(start, end);
        }

        title = calendarEvent.getAsString(FieldNameConstants.DISPLAY_NAME);
        // Description always mirrors the display name.
        description = title;

        recurrenceRule = calendarEvent.getAsString("repeatType");
    }

    /**
     * Returns null when either bound is missing, and logs and returns null when Joda rejects the
     * pair, for example an end earlier than the start.
     */
    private Interval calcInterval(DateTime start, DateTime end) {
        if (start != null && end != null) {
            try {
                return new Interval(start, end);
            } catch (Exception e) {
                log.error("Failed calculate interval between dates: " + start + " - " + end);
                return null;
            }
        } else {
            return null;
        }
    }


    // getters

    public Integer getId() {
        return id;
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public Boolean getIsAllDay() {
        return isAllDay;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public Interval getInterval() {
        return interval;
    }

    /**
     * Null whenever the interval is null, so all-day events have no period.
     */
    public Period getPeriod() {
        if (interval != null) {
            return interval.toPeriod();
        } else {
            return null;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public CalendarEventType getEventType() {
        return eventType;
    }

    public DayType getDayType() {
        return dayType;
    }

    /**
     * Only an EXCEPTION event on a WORKING day counts as working time; every other combination
     * yields false.
     */
    public Boolean isWorkingTime() {
        return eventType == CalendarEventType.EXCEPTION && dayType == DayType.WORKING;
    }

    /**
     * Joda's contains is half-open, so the start instant is inside the event and the end instant
     * is not; events without an interval contain nothing.
     */
    public Boolean isInEvent(DateTime dateTime) {
        if (interval == null) {
            return false;
        } else {
            return interval.contains(dateTime);
        }
    }

    /**
     * Works from the raw start and end fields, not from the interval.
     */
    public Integer getDaysCount() {
        return CalendarUtils.getDaysBetween(start, end);
    }

    public boolean isEmptyInterval() {
        return interval == null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CalendarEvent [");
        sb.append("eventId: ").append(id).append(", ");
        sb.append(dayType.getName());
        if (isAllDay) {
            sb.append(", ALL DAY");
        } else {
            sb.append(", ").append(start).append(" - ").append(end);
        }
        sb.append(", period: ").append(getPeriod());
        if (!CommonUtils.isEmpty(recurrenceRule)) {
            sb.append(", recurrenceRule: ").append(recurrenceRule);
        }
        sb.append(", title: ").append(title);
        sb.append("]");
        return sb.toString();
    }


    /**
     * Finds an event of the calendar covering the given instant, or returns null at once when the
     * calendar description says events are skipped. Unlike getCalendarEventList, no workspace
     * filter is bound here.
     */
    public static CalendarEvent getCalendarEventOnDay(CalendarDescription calendarDescription, DateTime dateTime, List<String> eventTypes) {
        if (calendarDescription.isSkipEvents()) {
            return null;
        }
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("cal_id", calendarDescription.getCalendarId());
        bindings.put("st_time", CastUtils.getTimestampValue(dateTime));
        bindings.put("en_time", CastUtils.getTimestampValue(dateTime));

        String query = CalendarEvent.CAL_INTERNAL_TIME_FRAME_QUERY;
        // A null or empty type list leaves event types unfiltered.
        if (!CommonUtils.isEmpty(eventTypes)) {
            query = CalendarEvent.CAL_INTERNAL_TIME_FRAME_QUERY_WITH_EVTYPE;
            bindings.put("ev_types", eventTypes);
        }
        EntityDTO cEventDTO = QueryUtils.select(CalendarEvent.CALENDAR_EVENT_SELECT_FIELDS)
                .from(EntityNameConstants.CALENDAREVENT)
                .where(query)
                .bind(bindings)
                .getRecord();

        if (!CommonUtils.isEmpty(cEventDTO)) {
            return new CalendarEvent(cEventDTO);
        }
        return null;
    }

    public static List<CalendarEvent> getCalendarEventList(Integer calendarId, DateTime startDateTime,
                                                           DateTime endDateTime, List<String> eventTypes) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("cal_id", calendarId);
        bindings.put("st_time", CastUtils.getTimestampValue(startDateTime));
        bindings.put("en_time", CastUtils.getTimestampValue(endDateTime));
        // Restricts results to the workspaces AccessUtils reports as allowed.
        bindings.put("ws_ids", AccessUtils.getAllowedWorkspaceIds());

        String query = CalendarEvent.CAL_TIME_FRAME_QUERY;
        if (!CommonUtils.isEmpty(eventTypes)) {
            query = CalendarEvent.CAL_TIME_FRAME_QUERY_WITH_EVTYPE;
            bindings.put("ev_types", eventTypes);
        }
        return getCalendarEventList(query, bindings);
    }

    public static List<CalendarEvent> getCalendarEventList(String query, Map<String, Object> bindings) {
        // Orders by startTime by default.
        return getCalendarEventList(query, bindings, "startTime");
    }

    public static List<CalendarEvent> getCalendarEventList(String whereQuery, Map<String, Object> bindings, String orderByQuery) {
        // A null order clause falls back to startTime.
        orderByQuery = CommonUtils.nullSub(orderByQuery, "startTime");
        List<CalendarEvent> eventList = new ArrayList<>();
        List<EntityDTO> calEventDTOList = QueryUtils.select(CALENDAR_EVENT_SELECT_FIELDS)
                .from(EntityNameConstants.CALENDAREVENT)
                .where(whereQuery)
                .bind(bindings)
                .orderBy(orderByQuery)
                .getRecordList();
        // Each record goes through the EntityDTO constructor; no matching records gives an empty
        // list, not null.
        for (EntityDTO calEvent : calEventDTOList) {
            eventList.add(new CalendarEvent(calEvent));
        }
        return eventList;
    }
}
