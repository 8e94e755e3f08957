package ru.ip.server.measureunit;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Units of time: the steps of schedules and the time scales of calendar, Gantt and scheduler views.
 */
public enum TimeUnits {
    SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, QUARTER, YEAR;

    /**
     * Matches the constant name ignoring case; null or an unknown text gives null.
     */
    public static TimeUnits fromString(String text) {
        for (TimeUnits unit : values()) {
            if (unit.name().equalsIgnoreCase(text)) {
                return unit;
            }
        }
        return null;
    }

    public Period toPeriod(int count) {
        switch (this) {
            case SECOND: return Period.seconds(count);
            case MINUTE: return Period.minutes(count);
            case HOUR: return Period.hours(count);
            case DAY: return Period.days(count);
            case WEEK: return Period.weeks(count);
            case MONTH: return Period.months(count);
            case QUARTER: return Period.months(3 * count);
            default: return Period.years(count);
        }
    }

    public DateTime plusInterval(DateTime dateTime, int count) {
        return dateTime.plus(toPeriod(count));
    }

    /**
     * The start of the unit that holds dateTime, e.g. the first day of its month at midnight; weeks start on Monday.
     */
    public DateTime getStartOf(DateTime dateTime) {
        switch (this) {
            case SECOND: return dateTime.withMillisOfSecond(0);
            case MINUTE: return dateTime.withSecondOfMinute(0).withMillisOfSecond(0);
            case HOUR: return dateTime.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
            case DAY: return dateTime.withTimeAtStartOfDay();
            case WEEK: return dateTime.withDayOfWeek(1).withTimeAtStartOfDay();
            case MONTH: return dateTime.withDayOfMonth(1).withTimeAtStartOfDay();
            case QUARTER: return dateTime.withMonthOfYear((dateTime.getMonthOfYear() - 1) / 3 * 3 + 1).withDayOfMonth(1).withTimeAtStartOfDay();
            default: return dateTime.withDayOfYear(1).withTimeAtStartOfDay();
        }
    }
}
