package ru.ip.server.module.planning;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.utils.CalendarUtils;

/**
 * A schedule: computes the next planned times after a date. A subclass gives the next time of its rule
 * (getNextTimeWithoutCalendar); the calendar, if any, skips non-working days, and the shift (shiftUnitCount
 * shiftTimeUnit) moves each planned time.
 */
public abstract class BasePlanningService {

    /**
     * Bound of the searches for a working time, so that a calendar without working days does not loop forever.
     */
    protected static final int MAX_LOOPS = 1000;

    protected DateTimeZone dateTimeZone = DateTimeZone.getDefault();
    protected CalendarDescription calendarDescription;
    protected TimeUnits shiftTimeUnit;
    protected Integer shiftUnitCount;
    /**
     * The start time itself is the first of the planned times (an interval schedule starts at its start).
     */
    protected boolean addStartTimeToNextTimesList;

    public abstract void validate();

    abstract DateTime doShift(DateTime dateTime);

    public abstract DateTime getNextTimeWithoutCalendar(DateTime startDateTime);

    public CalendarDescription getCalendar() {
        return calendarDescription;
    }

    /**
     * Without a calendar every time is a working time; with one, the days it makes working.
     */
    public boolean isWorkingTime(DateTime dateTime) {
        return calendarDescription == null || CalendarUtils.isWorkingDay(calendarDescription, dateTime);
    }

    /**
     * The next time of the rule that is a working time of the calendar, strictly after startDateTime or at it.
     */
    public DateTime getNextTimeWithoutShift(DateTime startDateTime) {
        validate();
        DateTime nextDateTime = getNextTimeWithoutCalendar(startDateTime);
        int cnt = 0;
        while (!isWorkingTime(nextDateTime)) {
            nextDateTime = getNextTimeWithoutCalendar(nextDateTime.plusSeconds(1));
            if (++cnt > MAX_LOOPS)
                throw new ServerException("Превышен максимальный лимит попыток вычисления след. даты генерации начиная с "
                        + startDateTime + " на основании календаря " + getCalendar() + " и расписанию " + toString());
        }
        return nextDateTime;
    }

    /**
     * The next cnt planned times, shifted.
     */
    public List<DateTime> getNextTimeList(DateTime startDateTime, int cnt) {
        List<DateTime> result = new ArrayList<>();
        for (DateTime dateTime = getFirstTime(startDateTime); result.size() < cnt; dateTime = nextAfter(dateTime)) {
            result.add(doShift(dateTime));
        }
        return result;
    }

    /**
     * The planned times up to endDateTime, shifted.
     */
    public List<DateTime> getNextTimeList(DateTime startDateTime, DateTime endDateTime) {
        List<DateTime> result = new ArrayList<>();
        for (DateTime dateTime = getFirstTime(startDateTime); !dateTime.isAfter(endDateTime); dateTime = nextAfter(dateTime)) {
            result.add(doShift(dateTime));
        }
        return result;
    }

    private DateTime getFirstTime(DateTime startDateTime) {
        DateTime dateTime = startDateTime.withZone(dateTimeZone);
        return addStartTimeToNextTimesList ? dateTime : getNextTimeWithoutShift(dateTime);
    }

    /**
     * The next unshifted time strictly after dateTime: a rule that returns its own start is asked again a second later.
     */
    private DateTime nextAfter(DateTime dateTime) {
        DateTime next = getNextTimeWithoutShift(dateTime);
        return next.isAfter(dateTime) ? next : getNextTimeWithoutShift(dateTime.plusSeconds(1));
    }
}
