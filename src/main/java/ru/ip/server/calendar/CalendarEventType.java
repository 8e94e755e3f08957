package ru.ip.server.calendar;

import java.util.Arrays;
import java.util.List;

/**
 * Type of a calendar event. HOLIDAY and EXCEPTION change the working days of the calendar; any other
 * event type (a row of the calendar event types) is an ordinary EVENT.
 */
public enum CalendarEventType {
    HOLIDAY("holiday"), EXCEPTION("exception"), EVENT("event");

    private final String name;

    CalendarEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static List<String> getExceptionTypes() {
        return Arrays.asList(HOLIDAY.name, EXCEPTION.name);
    }

    /**
     * Matches the name ignoring case; null gives null, any other text is an EVENT.
     */
    public static CalendarEventType fromString(String text) {
        if (text == null) {
            return null;
        }
        for (CalendarEventType eventType : values()) {
            if (eventType.name.equalsIgnoreCase(text)) {
                return eventType;
            }
        }
        return EVENT;
    }
}
