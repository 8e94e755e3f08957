/*
 * Plans a run time at a fixed time of day, counted in working days of a calendar. Constructors
 * resolve the calendar by name through the cache or take it directly, default to the JVM time
 * zone, and validate at the end. getNextTimeWithoutCalendar picks the start day, the next work
 * day, or a day daysCount working days ahead. doShift moves a date by the inherited shift unit and
 * count, then pins it to timeOfDay.
 */
package ru.ip.server.module.planning;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;

/**
 * Сервис для планирования задач каждый (рабочий) день в заданное время.
 */
public class WorkingDailyPlanningService extends TimeOfDayPlanningService {

    /**
     * Working days to add when the start time has already passed timeOfDay.
     */
    private final Integer daysCount; // Кол-во единиц

    public WorkingDailyPlanningService(String calendarName, LocalTime timeOfDay, Integer daysCount) {
        this(DateTimeZone.getDefault(), calendarName, timeOfDay, daysCount);
    }

    public WorkingDailyPlanningService(DateTimeZone dateTimeZone, String calendarName, LocalTime timeOfDay, Integer daysCount) {
        this(dateTimeZone, CacheManager.getInstance().getCalendarDescription(calendarName), timeOfDay, daysCount);
    }

    public WorkingDailyPlanningService(CalendarDescription calendarDescription, LocalTime timeOfDay, Integer daysCount) {
        this(DateTimeZone.getDefault(), calendarDescription, timeOfDay, daysCount);
    }

    /**
     * Every other constructor ends here; validate runs last, so a null timeOfDay or daysCount
     * fails at construction.
     */
    public WorkingDailyPlanningService(DateTimeZone dateTimeZone, CalendarDescription calendarDescription, LocalTime timeOfDay, Integer daysCount) {
        this.dateTimeZone = dateTimeZone;
        this.calendarDescription = calendarDescription;
        this.timeOfDay = timeOfDay;
        this.daysCount = daysCount;
        validate();
    }

    @Override
    public void validate() {
        if (timeOfDay == null) {
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Время дня' (timeOfDay)", this.getClass().getSimpleName()));
        }
        if (daysCount == null) {
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Кол-во единиц'", this.getClass().getSimpleName()));
        }
    }

    @Override
    DateTime doShift(DateTime dateTime) {
        // If either shift setting is missing, the date comes back unchanged. Without a calendar a
        // plain interval is added; otherwise the period is added by calendar.
        if(shiftTimeUnit != null && shiftUnitCount != null) {
            DateTime shiftedDateTime;
            if (calendarDescription == null) {
                shiftedDateTime = shiftTimeUnit.plusInterval(dateTime, shiftUnitCount);
            } else {
                shiftedDateTime = CalendarUtils.plusPeriodByCalendar(calendarDescription, dateTimeZone, dateTime, shiftTimeUnit.toPeriod(shiftUnitCount));
            }
            return shiftedDateTime.withTime(timeOfDay);
        } else {
            return dateTime ;
        }
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        validate();

        // On a non-working start day the next work day is used and daysCount is not applied.
        if(!CalendarUtils.isWorkingDay(calendarDescription, startDateTime)) {
            DateTime nextWorkDay = CalendarUtils.getNextWorkDay(calendarDescription, startDateTime);
            return nextWorkDay.withTime(timeOfDay);
        }

        LocalTime startTime = startDateTime.toLocalTime();
        // Example: timeOfDay 09:00, daysCount 1, working-day start at 10:30 gives the next working
        // day at 09:00. A start at 08:00 or exactly 09:00 keeps the same day, since isAfter is
        // false.
        if (startTime.isAfter(timeOfDay)) {
            DateTime nextWorkDay = CalendarUtils.addWorkDays(calendarDescription, null, startDateTime, daysCount);
            return nextWorkDay.withTime(timeOfDay);
        }

        return startDateTime.withTime(timeOfDay);
    }
    @Override
    public String toString() {
        return "DailyPlanningService{" +
                "timeOfDay=" + timeOfDay +
                '}';
    }
}
