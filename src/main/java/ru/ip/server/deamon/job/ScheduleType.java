/*
 * Null, empty and unrecognised names all fall back to FIXED_DELAY instead of throwing. DaemonJob
 * uses the result to choose between the planned start and the current time as the base for the
 * next run.
 */
package ru.ip.server.deamon.job;

/**
 * Тип планирования Job задания
 */
public enum ScheduleType {

    FIXED_RATE,
    FIXED_DELAY;

    public static ScheduleType fromString(String scheduleTypeName) {

        if (scheduleTypeName == null || scheduleTypeName.isEmpty()) return getDefaultType();

        for (ScheduleType value : values()) {
            if (value.name().equalsIgnoreCase(scheduleTypeName)) return value;
        }

        return getDefaultType();
    }

    public static ScheduleType getDefaultType() {
        return ScheduleType.FIXED_DELAY;
    }
}
