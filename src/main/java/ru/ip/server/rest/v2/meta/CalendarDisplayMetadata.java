/*
 * Describes a calendar display: the calendar's id and names, its week-day map, the event entity
 * types mapped to the display, a search form and a time-scale flag. The display-based constructor
 * builds a CalendarDescription from the display's calendar id and fills the calendar fields
 * through setCalendarProperties. The constructor that takes a CalendarDescription fills only those
 * calendar fields and leaves relatedEntityTypes, searchFormDefinition and disableCalendarTimeScale
 * null.
 */
package ru.ip.server.rest.v2.meta;

import java.util.List;
import java.util.Map;

import ru.ip.server.calendar.CalendarDay;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarEventMapping;
import ru.ip.server.presentation.DisplayDescription;

public class CalendarDisplayMetadata extends DisplayMetadata {

    private Integer calendarId;
    private String calendarShortName;
    private String calendarDisplayName;
    private String searchFormDefinition;
    private Map<Integer, CalendarDay> weekDays;
    private List<Map<String,Object>> relatedEntityTypes;
    private Boolean disableCalendarTimeScale;

    /**
     * This package-private constructor leaves every field declared here null.
     */
    CalendarDisplayMetadata() {}

    public CalendarDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        // A new CalendarDescription is constructed here from the calendar id each time this
        // metadata is built.
        CalendarDescription calendarDescription = new CalendarDescription(displayDescription.getCalendarId());
        setCalendarProperties(calendarDescription);
        this.disableCalendarTimeScale = displayDescription.isDisableCalendarTimeScale();
        this.relatedEntityTypes = CalendarEventMapping.getMappedEntityTypeInfo(displayDescription);
        this.searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
    }

    /**
     * The superclass no-argument constructor runs implicitly, so the inherited display fields are
     * left as it sets them.
     */
    public CalendarDisplayMetadata(CalendarDescription calendarDescription) {
        setCalendarProperties(calendarDescription);
    }

    /**
     * Both public constructors use this method, so the four calendar fields are always filled the
     * same way.
     */
    private void setCalendarProperties(CalendarDescription calendarDescription){
        this.calendarId = calendarDescription.getCalendarId();
        this.weekDays = calendarDescription.getWeekDayMap();
        this.calendarShortName = calendarDescription.getShortName();
        this.calendarDisplayName = calendarDescription.getDisplayName();
    }

    public Integer getCalendarId() {
        return this.calendarId;
    }

    public String getCalendarShortName() {
        return calendarShortName;
    }

    public String getCalendarDisplayName() {
        return calendarDisplayName;
    }

    public Map<Integer, CalendarDay> getWeekDays() {
        return this.weekDays;
    }

    public List<Map<String,Object>> getRelatedEntityTypes() {
        return relatedEntityTypes;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public Boolean getDisableCalendarTimeScale() {
        return this.disableCalendarTimeScale;
    }

}
