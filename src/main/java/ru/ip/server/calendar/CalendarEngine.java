package ru.ip.server.calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.ServerException;

/**
 * Date arithmetic by a working calendar. Years and months are added as they are; days and weeks count
 * working days; hours and smaller units count working time, within the working hours of the working days.
 * Days are taken in the given zone, else in the zone of the date itself.
 */
public class CalendarEngine {

    private static final int MAX_DAYS = 36500;

    private final CalendarDescription calendarDescription;
    private final DateTimeZone dateTimeZone;

    public CalendarEngine(String calendarName) {
        this(calendarName, null);
    }

    public CalendarEngine(String calendarName, DateTimeZone dateTimeZone) {
        this(CacheManager.getInstance().getCalendarDescription(calendarName), dateTimeZone);
    }

    public CalendarEngine(CalendarDescription calendarDescription) {
        this(calendarDescription, null);
    }

    public CalendarEngine(CalendarDescription calendarDescription, DateTimeZone dateTimeZone) {
        this.calendarDescription = calendarDescription;
        this.dateTimeZone = dateTimeZone;
    }

    public DateTime plus(DateTime dateTime, Period period) {
        DateTime dt = (dateTimeZone != null) ? dateTime.withZone(dateTimeZone) : dateTime;
        dt = dt.plusYears(period.getYears()).plusMonths(period.getMonths());
        dt = plusWorkDays(dt, period.getWeeks() * 7 + period.getDays());
        long millis = period.getHours() * 3600000L + period.getMinutes() * 60000L + period.getSeconds() * 1000L + period.getMillis();
        dt = millis >= 0 ? plusWorkTime(dt, millis) : minusWorkTime(dt, -millis);
        return dt.withZone(dateTime.getZone());
    }

    public DateTime minus(DateTime dateTime, Period period) {
        return plus(dateTime, period.negated());
    }

    /**
     * The working time between two moments, in hours, minutes, seconds and millis; negative when the end is earlier.
     */
    public Period delta(DateTime stDateTime, DateTime enDateTime) {
        if (stDateTime.isAfter(enDateTime)) {
            return delta(enDateTime, stDateTime).negated();
        }
        DateTime st = (dateTimeZone != null) ? stDateTime.withZone(dateTimeZone) : stDateTime;
        Interval frame = new Interval(st, enDateTime);
        long millis = 0;
        for (DateTime day = st.withTimeAtStartOfDay(); day.isBefore(enDateTime); day = day.plusDays(1)) {
            Interval work = getWorkInterval(day);
            Interval overlap = (work == null) ? null : work.overlap(frame);
            if (overlap != null) {
                millis += overlap.toDurationMillis();
            }
        }
        return new Period(millis, PeriodType.time());
    }

    private DateTime plusWorkDays(DateTime dateTime, int days) {
        int step = Integer.signum(days);
        int count = 0;
        while (days != 0) {
            dateTime = dateTime.plusDays(step);
            if (getWorkInterval(dateTime.withTimeAtStartOfDay()) != null) {
                days -= step;
            }
            checkCount(++count);
        }
        return dateTime;
    }

    private DateTime plusWorkTime(DateTime dateTime, long millis) {
        int count = 0;
        while (millis > 0) {
            DateTime dayStart = dateTime.withTimeAtStartOfDay();
            Interval work = getWorkInterval(dayStart);
            if (work != null && dateTime.isBefore(work.getEnd())) {
                DateTime from = dateTime.isBefore(work.getStart()) ? work.getStart() : dateTime;
                long available = work.getEndMillis() - from.getMillis();
                if (millis <= available) {
                    return from.plus(millis);
                }
                millis -= available;
            }
            dateTime = dayStart.plusDays(1);
            checkCount(++count);
        }
        return dateTime;
    }

    private DateTime minusWorkTime(DateTime dateTime, long millis) {
        int count = 0;
        while (millis > 0) {
            // The day that ends at dateTime: a midnight belongs to the day before it.
            DateTime dayStart = dateTime.minusMillis(1).withTimeAtStartOfDay();
            Interval work = getWorkInterval(dayStart);
            if (work != null && dateTime.isAfter(work.getStart())) {
                DateTime to = dateTime.isAfter(work.getEnd()) ? work.getEnd() : dateTime;
                long available = to.getMillis() - work.getStartMillis();
                if (millis <= available) {
                    return to.minus(millis);
                }
                millis -= available;
            }
            dateTime = dayStart;
            checkCount(++count);
        }
        return dateTime;
    }

    private void checkCount(int count) {
        if (count > MAX_DAYS) {
            throw new ServerException("No working time found in calendar " + calendarDescription.getDisplayName());
        }
    }

    /**
     * The working hours of the day that starts at dayStart, or null for a day off. A holiday makes it a day
     * off, an exception of working type a working day with the hours of its day of week (the whole day if
     * that day has none).
     */
    private Interval getWorkInterval(DateTime dayStart) {
        CalendarDay day = calendarDescription.getDay(dayStart.getDayOfWeek());
        CalendarEvent event = CalendarEvent.getCalendarEventOnDay(calendarDescription, dayStart, CalendarEventType.getExceptionTypes());
        boolean working = (event != null && event.isInEvent(dayStart)) ? event.isWorkingTime() : day.isWorkingDay();
        if (!working) {
            return null;
        }
        DateTime start = dayStart.withTime(day.getWorkStart());
        DateTime end = (day.getWorkEnd() == null) ? dayStart.plusDays(1).withTimeAtStartOfDay() : dayStart.withTime(day.getWorkEnd());
        return end.isAfter(start) ? new Interval(start, end) : null;
    }
}
