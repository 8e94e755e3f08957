package ru.ip.server.calendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.AccessUtils;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * The events of a calendar within a time window; without a window, the current day.
 */
public class CalendarFrame {

    private final CalendarDescription calendarDescription;
    private final DateTime fromDateTime;
    private final DateTime toDateTime;

    public CalendarFrame(CalendarDescription calendarDescription) {
        this(calendarDescription, CalendarUtils.getDayStart(CalendarUtils.createCurrentUserDateTime()),
                CalendarUtils.getDayEnd(CalendarUtils.createCurrentUserDateTime()));
    }

    public CalendarFrame(CalendarDescription calendarDescription, DateTime fromDateTime, DateTime toDateTime) {
        this.calendarDescription = calendarDescription;
        this.fromDateTime = fromDateTime;
        this.toDateTime = toDateTime;
    }

    /**
     * Condition of a record whose [startField, endField] span overlaps the window [startParam, endParam]:
     * it spans the window start, lies inside the window, or spans the window end.
     */
    public static String getTimeFrameQuery(String startField, String endField, String startParam, String endParam) {
        return "(" + endField + ">" + startParam + " AND " + startField + "<=" + startParam
                + " OR " + endField + "<=" + endParam + " AND " + startField + ">=" + startParam
                + " OR " + endField + ">" + endParam + " AND " + startField + "<=" + endParam + ")";
    }

    /**
     * The active events of this calendar within the window, as a condition with its values written in,
     * for use as a subquery.
     */
    public String getTimeFrameQuery() {
        Integer calendarId = calendarDescription.getCalendarId();
        return "(calendarId=" + calendarId + " OR relatedCalendarIds=" + calendarId + ") AND "
                + getTimeFrameQuery("STARTTIME", "ENDTIME", literal(fromDateTime), literal(toDateTime)) + " AND isActive=1";
    }

    private static String literal(DateTime dateTime) {
        return "timestamp '" + CastUtils.getTimestampValue(dateTime) + "'";
    }

    public List<EntityDTO> getEventList() {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("cal_id", calendarDescription.getCalendarId());
        bindings.put("st_time", CastUtils.getTimestampValue(fromDateTime));
        bindings.put("en_time", CastUtils.getTimestampValue(toDateTime));
        bindings.put("ws_ids", AccessUtils.getAllowedWorkspaceIds());
        return QueryUtils.select().from(EntityNameConstants.CALENDAREVENT).where(CalendarEvent.CAL_TIME_FRAME_QUERY)
                .bind(bindings).orderBy("startTime").getRecordList();
    }
}
