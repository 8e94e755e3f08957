package ru.ip.server.calendar;

/**
 * Type of the day a calendar event makes: a working day or a day off.
 */
public enum DayType {
    WORKING("working"), NON_WORKING("nonworking");

    private final String name;

    DayType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the name or the constant ignoring case; null or an unknown text gives null.
     */
    public static DayType fromString(String text) {
        for (DayType dayType : values()) {
            if (dayType.name.equalsIgnoreCase(text) || dayType.name().equalsIgnoreCase(text)) {
                return dayType;
            }
        }
        return null;
    }
}
