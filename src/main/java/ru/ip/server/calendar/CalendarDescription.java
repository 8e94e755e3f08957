/*
 * Loads one calendar row, by id or by short name, together with its schedule rows, once at
 * construction; nothing is reread afterwards. Both constructors go through setContents, which
 * throws a ServerException when no calendar row matches and otherwise fills the fields and the
 * week map. CalendarEngine reads the week map through getDay for each date it walks.
 */
package ru.ip.server.calendar;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * A working calendar (a calendar row) with its weekly schedule (its calendarday rows, one per ISO day of week,
 * 1 Monday .. 7 Sunday). A day missing from the schedule is a day off. Its holidays and exceptions are
 * calendar events (see CalendarEvent); skipEvents makes the calendar ignore them.
 */
public class CalendarDescription {

    private Integer calendarId;
    private String shortName;
    private String displayName;
    private Integer workspaceId;
    private boolean skipEvents;
    private final Map<Integer, CalendarDay> weekDayMap = new LinkedHashMap<>();

    public CalendarDescription(Integer calendarId) {
        setContents(QueryUtils.select().from(EntityNameConstants.CALENDAR).whereId(calendarId).getRecord(), calendarId);
    }

    public CalendarDescription(String shortName) {
        setContents(QueryUtils.select().from(EntityNameConstants.CALENDAR).where("shortName=:_sn").bind("_sn", shortName).getRecord(), shortName);
    }

    private void setContents(EntityDTO calendarDTO, Object key) {
        if (CommonUtils.isEmpty(calendarDTO)) {
            throw new ServerException("Calendar " + key + " not found.");
        }
        // Taken from the record, so the short-name constructor gets its id here. It must be set
        // before the calendarday query below, which binds it.
        calendarId = calendarDTO.getKeyValue();
        shortName = calendarDTO.getAsString(FieldNameConstants.SHORT_NAME);
        displayName = calendarDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        workspaceId = calendarDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // A null skipEvents counts as false, so events apply unless the flag is set.
        skipEvents = calendarDTO.getAsBooleanNullSub("skipEvents", false);
        List<EntityDTO> dayList = QueryUtils.select().from(EntityNameConstants.CALENDARDAY)
                .where("calendarId=:_c_id").bind("_c_id", calendarId).getRecordList();
        // Every ISO day first gets a day-off placeholder, so getDay returns a day for each of 1 to
        // 7. For example, with rows only for days 1 to 5, Saturday and Sunday stay days off.
        for (int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++) {
            weekDayMap.put(dayOfWeek, new CalendarDay(dayOfWeek, false, null, null));
        }
        for (EntityDTO dayDTO : dayList) {
            CalendarDay day = new CalendarDay(dayDTO);
            // A row replaces its day's placeholder. If two rows name the same day, the later one
            // in the query result wins.
            weekDayMap.put(day.getDayOfWeek(), day);
        }
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public boolean isSkipEvents() {
        return skipEvents;
    }

    public CalendarDay getDay(Integer dayOfWeek) {
        return weekDayMap.get(dayOfWeek);
    }

    public Map<Integer, CalendarDay> getWeekDayMap() {
        return weekDayMap;
    }

    @Override
    public String toString() {
        return "CalendarDescription{calendarId=" + calendarId + ", shortName=" + shortName + '}';
    }
}
