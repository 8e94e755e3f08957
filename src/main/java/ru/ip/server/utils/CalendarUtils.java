/*
 * Static helpers for calendar-aware date and time work, all sharing one logger and the
 * CacheManager singleton for calendar descriptions, time zones and event mappings. Period
 * arithmetic goes through CalendarEngine built from a calendar name or description plus an
 * optional Joda zone, while working-day counting and stepping walk day by day, letting calendar
 * events override each calendar's weekly schedule. Further groups cover day, week and month
 * boundaries, date comparisons, current-user time zones, and keeping entity records and calendar
 * events in step through CalendarEventMapping and direct SQL deletes. The day-walking loops stop
 * with an error or a warning when a calendar yields no working days or exceeds an iteration cap.
 */
package ru.ip.server.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDay;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarEngine;
import ru.ip.server.calendar.CalendarEvent;
import ru.ip.server.calendar.CalendarEventMapping;
import ru.ip.server.calendar.CalendarEventType;
import ru.ip.server.calendar.CalendarEvents;
import ru.ip.server.calendar.TimeZone;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.security.User;

/**
 * Holds only static members; its sole shared state is the logger.
 */
public class CalendarUtils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private CalendarUtils() {
    }

    /**
     * The period methods log a failure with all their inputs before rethrowing it, and getWorkDays
     * logs a warning here for a calendar without working days.
     */
    private static final Log log = Log.getLogger(CalendarUtils.class.getName());

    /**
     * Resolves the TimeUnits item through CommonUtils.searchEnumItemByName, then lets that item
     * build a Period of unitCount units.
     */
    public static Period createPeriodByTimeUnit(String timeUnitString, int unitCount) {
        TimeUnits timeUnit = CommonUtils.searchEnumItemByName(TimeUnits.class, timeUnitString);
        return timeUnit.toPeriod(unitCount);
    }

    /**
     * An empty calendar name means plain Joda addition with no schedule. Otherwise a
     * CalendarEngine is built from the name and does the calendar-aware addition.
     */
    public static DateTime addPeriod(String calendarName, DateTime dateTime, Period period) {
        try {
            if (CommonUtils.isEmpty(calendarName)) {
                return dateTime.plus(period);
            }
            CalendarEngine ce = new CalendarEngine(calendarName);
            return ce.plus(dateTime, period);
        } catch (Exception e) {
            log.error("Failed addPeriod period=" + period
                + " to dateTime=" + dateTime
                + " with calendar=" + calendarName + ": " + ExceptionUtils.getCauseMessage(e), e);
            // The original exception is rethrown unchanged, so callers see the same failure type;
            // the log line only adds context.
            throw e;
        }
    }

    /**
     * Unlike the three-argument overload, there is no empty-name shortcut: the description is
     * always fetched from the cache, and the engine gets the resolved zone, which is null when the
     * zone string is empty.
     */
    public static DateTime addPeriod(String calendarName, String timeZoneIdOrName, DateTime dateTime, Period period) {
        try {
            CalendarDescription calendarDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
            DateTimeZone dateTimeZone = getDateTimeZoneByZoneIrOfName(timeZoneIdOrName);
            CalendarEngine ce = new CalendarEngine(calendarDescription, dateTimeZone);
            return ce.plus(dateTime, period);
        } catch (Exception e) {
            log.error("Failed addPeriod period=" + period
                + " to dateTime=" + dateTime
                + " with calendar=" + calendarName + " and timeZoneIdOrName=" + timeZoneIdOrName
                + ": " + ExceptionUtils.getCauseMessage(e), e);
            throw e;
        }
    }

    /**
     * Returns null for a null or empty input. Otherwise it first treats the input as a key to a
     * cached TimeZone and uses that entity's short name as the Joda zone ID. If that lookup or
     * forID throws, it falls back to the raw input as a Joda ID, where an unknown ID makes forID
     * throw IllegalArgumentException.
     */
    public static DateTimeZone getDateTimeZoneByZoneIrOfName(String timeZoneIdOrName) {
        if (timeZoneIdOrName == null || timeZoneIdOrName.isEmpty()) {
            return null;
        }
        try {
            TimeZone timeZone = CacheManager.getInstance().getTimeZone(timeZoneIdOrName);
            return DateTimeZone.forID(timeZone.getShortName());
        } catch (Exception e) {
            return DateTimeZone.forID(timeZoneIdOrName);
        }
    }

    /**
     * The Time value serves as a duration. Its millisecond value becomes a Period with standard
     * time fields, so a Time whose getTime() is 5400000 adds PT1H30M. The Timestamp is converted
     * to a DateTime and back through CastUtils.
     */
    public static Timestamp addPeriod(String calendarName, Timestamp dateTime, Time time) {
        DateTime resultDateTime = addPeriod(calendarName, CastUtils.getDateTime(dateTime), new Period(time.getTime()));
        return CastUtils.getTimestampValue(resultDateTime);
    }

    /**
     * Same conversion as the overload above, but the addition uses the named zone as well as the
     * calendar.
     */
    public static Timestamp addPeriod(String calendarName, String timeZoneIdOrName, Timestamp dateTime, Time time) {
        DateTime resultDateTime = addPeriod(calendarName, timeZoneIdOrName, CastUtils.getDateTime(dateTime), new Period(time.getTime()));
        return CastUtils.getTimestampValue(resultDateTime);
    }


    /**
     * Builds the engine directly from an already loaded description, with a zone that may be null,
     * and has no logging wrapper.
     */
    public static DateTime plusPeriodByCalendar(CalendarDescription calendarDescription, DateTimeZone dateTimeZone, DateTime
        dateTime, Period period) {
        CalendarEngine ce = new CalendarEngine(calendarDescription, dateTimeZone);
        return ce.plus(dateTime, period);
    }

    /**
     * CalendarEngine.delta computes the period between the two instants under the named calendar's
     * rules. A failure is logged with both bounds and rethrown.
     */
    public static Period getPeriod(String calendarName, DateTime stDateTime, DateTime enDateTime) {
        try {
            CalendarEngine ce = new CalendarEngine(calendarName);
            return ce.delta(stDateTime, enDateTime);
        } catch (Exception e) {
            log.error("Failed getPeriod between '" + stDateTime + "'"
                + " and '" + enDateTime + "'"
                + " with calendarName=" + calendarName
                + ": " + ExceptionUtils.getCauseMessage(e), e);
            throw e;
        }
    }

    /**
     * Same as the overload above, except the engine also receives the zone resolved by
     * getDateTimeZoneByZoneIrOfName, which is null for an empty zone string.
     */
    public static Period getPeriod(String calendarName, String timeZoneIdOrName, DateTime stDateTime, DateTime enDateTime) {
        try {
            DateTimeZone dateTimeZone = getDateTimeZoneByZoneIrOfName(timeZoneIdOrName);
            CalendarEngine ce = new CalendarEngine(calendarName, dateTimeZone);
            return ce.delta(stDateTime, enDateTime);
        } catch (Exception e) {
            log.error("Failed getPeriod between '" + stDateTime + "'"
                + " and '" + enDateTime + "'"
                + " with calendarName=" + calendarName
                + " and timeZoneIdOrName=" + timeZoneIdOrName
                + ": " + ExceptionUtils.getCauseMessage(e), e);
            throw e;
        }
    }

    /**
     * Calendar-aware subtraction. The log line reads the display name through Optional, so a null
     * description still produces a message before the exception is rethrown.
     */
    public static DateTime minusPeriodByCalendar(CalendarDescription calendarDescription, DateTime dateTime, Period period) {
        try {
            CalendarEngine ce = new CalendarEngine(calendarDescription);
            return ce.minus(dateTime, period);
        } catch (Exception e) {
            log.error("Failed minusPeriodByCalendar from dateTime=" + dateTime
                + " period=" + period + " with calendarName="
                + Optional.ofNullable(calendarDescription).map(CalendarDescription::getDisplayName).orElse(null)
                + ": " + ExceptionUtils.getCauseMessage(e), e);
            throw e;
        }
    }

    public static DateTime minusPeriodByCalendar(CalendarDescription calendarDescription,
                                                 String timeZoneIdOrName, DateTime dateTime, Period period) {
        try {
            DateTimeZone dateTimeZone = getDateTimeZoneByZoneIrOfName(timeZoneIdOrName);
            CalendarEngine ce = new CalendarEngine(calendarDescription, dateTimeZone);
            return ce.minus(dateTime, period);
        } catch (Exception e) {
            log.error("Failed minusPeriodByCalendar from dateTime=" + dateTime
                + " period=" + period + " with calendarName="
                + Optional.ofNullable(calendarDescription).map(CalendarDescription::getDisplayName).orElse(null)
                + " and timeZoneIdOrName=" + timeZoneIdOrName
                + ": " + ExceptionUtils.getCauseMessage(e), e);
            throw e;
        }
    }

    /**
     * Only a null name skips the calendar. An empty string is still passed to the cache lookup,
     * unlike addPeriod, which tests isEmpty.
     */
    public static DateTime minusPeriod(String calendarName, DateTime dateTime, Period period) {
        if (calendarName == null) {
            return dateTime.minus(period);
        }
        return minusPeriodByCalendar(CacheManager.getInstance().getCalendarDescription(calendarName), dateTime, period);
    }

    /**
     * Zone-aware variant: the zone string is resolved inside minusPeriodByCalendar, and a null
     * calendar name again means plain Joda subtraction.
     */
    public static DateTime minusPeriod(String calendarName, String timeZoneIdOrName, DateTime dateTime, Period period) {
        if (calendarName == null) {
            return dateTime.minus(period);
        }
        return minusPeriodByCalendar(CacheManager.getInstance().getCalendarDescription(calendarName), timeZoneIdOrName, dateTime, period);
    }

    /**
     * Moves the start into the given zone (when the zone is not null) and truncates it to
     * midnight. It then consumes daysCount working days, and its result is the midnight after the
     * last counted working day. With a Monday-to-Friday schedule and no events, Monday plus 1
     * gives Tuesday 00:00, and Monday plus 5 gives Saturday 00:00. A daysCount of zero or less
     * returns the truncated start, and a null daysCount fails on unboxing at the loop test.
     */
    public static DateTime addWorkDays(CalendarDescription calendarDescription, DateTimeZone dateTimeZone,
                                       DateTime startDateTime, Integer daysCount) {
        DateTime dateTime = (dateTimeZone != null) ? startDateTime.withZone(dateTimeZone) : startDateTime;
        DateTime resDateTime;
        resDateTime = getDayStart(dateTime);
        int iCount = 0;
        boolean hasWorkingDays = false;
        // Events are read from the calendar's own CalendarEvents, starting from the zoned start,
        // and are consumed in list order through a single iterator; nextEvent is the only one
        // examined each step.
        CalendarEvents calendarEvents = CalendarEvents.getCalendarEvents(calendarDescription.getCalendarId());
        List<CalendarEvent> eventList = calendarEvents.getForwardEvens(dateTime);
        CalendarEvent nextEvent = null;
        ListIterator<CalendarEvent> eventIterator = eventList.listIterator();
        if (eventIterator.hasNext()) {
            nextEvent = eventIterator.next();
        }
        // Walk day by day; calendar events (holidays, exceptions) override the weekly schedule
        while (daysCount > 0) {
            // After more than seven steps without a working weekday, the weekly schedule has no
            // working days. Only the weekday branch sets hasWorkingDays, so working events alone
            // do not satisfy this check.
            if ((iCount > 7) && (!hasWorkingDays)) {
                throw new IllegalArgumentException(String.format(NO_WORKING_DAYS_IN_CALENDAR, calendarDescription.getDisplayName()));
            }
            // The pending event covers the cursor, so the event decides instead of the weekday. A
            // working event contributes its getDaysCount() days, and a non-working one contributes
            // nothing.
            if ((nextEvent != null) && (nextEvent.isInEvent(resDateTime))) {
                if (nextEvent.isWorkingTime()) {
                    Integer eventDays = nextEvent.getDaysCount();
                    // When CommonUtils.isLess finds the remaining count below the event's day
                    // count, the target falls inside the event and is reached by plain calendar
                    // days from the cursor.
                    if (CommonUtils.isLess(daysCount, eventDays)) {
                        return resDateTime.plusDays(daysCount);
                    }
                    daysCount -= eventDays;
                }
                // Whether the event was working or not, the cursor jumps to the event's end and
                // the next event is taken, or null when the list is exhausted.
                resDateTime = nextEvent.getEnd();
                if (eventIterator.hasNext()) {
                    nextEvent = eventIterator.next();
                } else {
                    nextEvent = null;
                }
            } else {
                // The weekday is read before stepping, so the day being left is the one counted.
                // Starting Friday with a count of 1, Friday is counted and Saturday 00:00 is
                // returned.
                Integer dayOfWeek = resDateTime.getDayOfWeek();
                resDateTime = resDateTime.plusDays(1);
                if (calendarDescription.getDay(dayOfWeek).isWorkingDay()) {
                    daysCount--;
                    hasWorkingDays = true;
                }
            }
            iCount++;
            // This is a hard cap of MAX_ADDABLE_WORKING_DAYS iterations, each of which is one day
            // or one event.
            if (CommonUtils.isMore(iCount, MAX_ADDABLE_WORKING_DAYS)) {
                throw new ServerException("В методе addWorkDays что-то пошло не так. Превышено максимальное кол-во итераций: " + MAX_ADDABLE_WORKING_DAYS);
            }
        }
        return resDateTime;
    }

    /**
     * Calendar-only overload; the start keeps its own zone.
     */
    public static DateTime addWorkDays(CalendarDescription calendarDescription, DateTime dateTime, Integer daysCount) {
        return addWorkDays(calendarDescription, null, dateTime, daysCount);
    }

    /**
     * Requires a non-empty calendar name. The description comes from the cache, and no zone
     * conversion is applied.
     */
    public static DateTime addWorkDays(String calendarName, DateTime dateTime, Integer daysCount) {
        if (CommonUtils.isEmpty(calendarName))
            throw new IllegalArgumentException("addWorkDays: Не передано имя календаря.");
        return addWorkDays(CacheManager.getInstance().getCalendarDescription(calendarName), null, dateTime, daysCount);
    }

    /**
     * Like the overload above, but the start is first moved into the resolved zone, or left as is
     * when the zone string is empty.
     */
    public static DateTime addWorkDays(String calendarName, String timeZoneIdOrName, DateTime dateTime, Integer daysCount) {
        if (CommonUtils.isEmpty(calendarName))
            throw new IllegalArgumentException("addWorkDays: Не передано имя календаря.");
        return addWorkDays(CacheManager.getInstance().getCalendarDescription(calendarName), getDateTimeZoneByZoneIrOfName(timeZoneIdOrName), dateTime, daysCount);
    }

    /**
     * Compares only the calendar dates, each taken in its own DateTime's zone, so 10:00 and 23:00
     * on the same local date compare equal and give 0.
     */
    public static Integer compareDate(DateTime dateTime1, DateTime dateTime2) {
        LocalDate ld1 = dateTime1.toLocalDate();
        LocalDate ld2 = dateTime2.toLocalDate();
        return ld1.compareTo(ld2);
    }


    /**
     * Compares full instants; the result is negative, zero or positive as Joda's compareTo
     * defines.
     */
    public static Integer compareDateTime(DateTime dateTime1, DateTime dateTime2) {
        return dateTime1.compareTo(dateTime2);
    }


    /**
     * Only milliseconds are dropped before comparing, so 12:00:00.100 equals 12:00:00.900, but
     * differing seconds still count.
     */
    public static Integer compareWithoutMills(DateTime dateTime1, DateTime dateTime2) {
        return dateTime1.withMillisOfSecond(0).compareTo(dateTime2.withMillisOfSecond(0));
    }

    /**
     * Both periods are turned into durations from the current instant, because months and years
     * vary in length. The result can therefore change with the call time: P1M is shorter than P30D
     * from the start of a 28-day February but longer from the start of March.
     */
    public static int comparePeriod(Period p1, Period p2) {
        DateTime dt = new DateTime();
        Duration d1 = p1.toDurationFrom(dt);
        Duration d2 = p2.toDurationFrom(dt);
        return d1.compareTo(d2);
    }

    /**
     * Sets the last millisecond of the same local date, 23:59:59.999, in the DateTime's own zone.
     */
    public static DateTime getDayEnd(DateTime dateTime) {
        return (dateTime.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999));
    }

    /**
     * Counts whole calendar days between the two day starts, so 23:00 on one day to 01:00 on the
     * next gives 1. Reversed arguments give a negative count.
     */
    public static Integer getDaysBetween(DateTime dateTime1, DateTime dateTime2) {
        return Days.daysBetween(dateTime1.withTimeAtStartOfDay(), dateTime2.withTimeAtStartOfDay()).getDays();
    }


    /**
     * Zeroes the time fields in the DateTime's zone while keeping the local date.
     */
    public static DateTime getDayStart(DateTime dateTime) {
        return (dateTime.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0));
    }


    /**
     * Builds the description directly from the id instead of taking it from the CacheManager
     * cache.
     */
    public static DateTime getNextWorkDay(final Integer calendarId, final DateTime inpDateTime) {
        CalendarDescription calendarDescription = new CalendarDescription(calendarId);
        return getNextWorkDay(calendarDescription, inpDateTime);

    }


    /**
     * Truncates the input to midnight, then checks for an exception-type event on that day. A
     * working event returns that midnight at once, and a non-working event moves the cursor to the
     * event's end instant. From there it steps forward a day at a time until isWorkingDay, which
     * looks up events again, accepts the day.
     */
    public static DateTime getNextWorkDay(final CalendarDescription calendarDescription, final DateTime inpDateTime) {
        DateTime crrDateTime = CalendarUtils.getDayStart(inpDateTime);
        int iCount = 0;

        CalendarEvent cEvent = CalendarEvent.getCalendarEventOnDay(calendarDescription, crrDateTime, CalendarEventType.getExceptionTypes());
        if (cEvent != null) {
            if (cEvent.isWorkingTime()) {
                return crrDateTime;
            }
            crrDateTime = cEvent.getEnd();
        }

        while (!isWorkingDay(calendarDescription, crrDateTime)) {
            crrDateTime = crrDateTime.plusDays(1);
            // More than 100 consecutive non-working days are treated as a calendar without working
            // days and raise IllegalArgumentException.
            if (++iCount > 100) {
                throw new IllegalArgumentException(String.format(NO_WORKING_DAYS_IN_CALENDAR,
                    calendarDescription.getDisplayName()));
            }
        }
        return crrDateTime;
    }

    /**
     * getNextWorkDay - функция усекает время до начала дня, затем проверяет, является ли день календаря рабочим.
     * Если день рабочий, функция возвращает начало дня, а если нет, ищет первый следующий рабочий день
     * календаря и возвращает его начало.
     *
     * @return
     */
    public static DateTime getNextWorkDay(final String calendarName, final DateTime inpDateTime) {
        return getNextWorkDay(CacheManager.getInstance().getCalendarDescription(calendarName), inpDateTime);
    }

    /**
     * Builds the description from the id directly, bypassing the cache, just as getNextWorkDay
     * does.
     */
    public static DateTime getPrevWorkDay(Integer calendarId, DateTime inpDateTime) {
        CalendarDescription calendarDescription = new CalendarDescription(calendarId);
        return getPrevWorkDay(calendarDescription, inpDateTime);
    }

    public static DateTime getPrevWorkDay(final String calendarName, final DateTime inpDateTime) {
        // The description comes from the CacheManager cache by calendar name.
        CalendarDescription cDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
        return getPrevWorkDay(cDescription, inpDateTime);
    }

    /**
     * getPrevWorkDay - функция находит день и проверяет, рабочий это день или нерабочий. Если рабочий, то
     * возвращает начало дня, а если нет, то возвращает начало первого предыдущего рабочего дня.
     *
     * @param calendarDescription - описание календаря
     * @param inpDateTime         - входной параметр
     *
     * @return
     */
    public static DateTime getPrevWorkDay(final CalendarDescription calendarDescription, final DateTime inpDateTime) {
        // Mirror image of getNextWorkDay. A non-working exception event moves the cursor to the
        // event's start instant, and the loop then steps backward until a working day is found,
        // again failing after 100 steps.
        DateTime crrDateTime = getDayStart(inpDateTime);
        int iCount = 0;

        CalendarEvent cEvent = CalendarEvent.getCalendarEventOnDay(calendarDescription, crrDateTime, CalendarEventType.getExceptionTypes());
        if (cEvent != null) {
            if (cEvent.isWorkingTime()) {
                return crrDateTime;
            }
            crrDateTime = cEvent.getStart();
        }

        while (!isWorkingDay(calendarDescription, crrDateTime)) {
            crrDateTime = crrDateTime.minusDays(1);
            if (++iCount > 100) {
                throw new IllegalArgumentException(String.format(NO_WORKING_DAYS_IN_CALENDAR,
                    calendarDescription.getDisplayName()));
            }
        }
        return crrDateTime;
    }

    /**
     * Joda's ISO day of week runs from Monday as 1 to Sunday as 7, so this adds the days left to
     * Sunday. A Wednesday (3) gains 4 days and ends at Sunday 23:59:59.999.
     */
    public static DateTime getWeekEnd(DateTime dateTime) {
        return CalendarUtils.getDayEnd(dateTime.plusDays(7 - dateTime.getDayOfWeek()));
    }

    /**
     * Steps back to Monday 00:00; a Wednesday (3) loses 2 days.
     */
    public static DateTime getWeekStart(DateTime dateTime) {
        return CalendarUtils.getDayStart(dateTime.minusDays(dateTime.getDayOfWeek() - 1));
    }

    /**
     * Midnight on the first day of the same month, in the DateTime's zone.
     */
    public static DateTime getMonthStart(DateTime dateTime) {
        return getDayStart(dateTime.withDayOfMonth(1));
    }

    /**
     * The next month's start minus one millisecond, so any day of a 30-day month gives the 30th at
     * 23:59:59.999.
     */
    public static DateTime getMonthEnd(DateTime dateTime) {
        return (getMonthStart(dateTime).plusMonths(1).minusMillis(1));
    }

    /**
     * Reversed bounds return the negated count. The count covers each date from the start up to,
     * but not including, the end's date: Monday to the following Monday, with a Monday-to-Friday
     * schedule and no events, gives 5. Only HOLIDAY and EXCEPTION events between the bounds are
     * loaded, and they are consumed in list order.
     */
    public static Integer getWorkDays(String calendarName, DateTime stDateTime, DateTime fnDateTime) {
        if (stDateTime.isAfter(fnDateTime)) {
            return -getWorkDays(calendarName, fnDateTime, stDateTime);
        }
        DateTime cDateTime = stDateTime;
        CalendarDescription cDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
        List<CalendarEvent> eventList = CalendarEvent.getCalendarEventList(cDescription.getCalendarId(), stDateTime,
            fnDateTime, Arrays.asList(CalendarEventType.HOLIDAY.getName(), CalendarEventType.EXCEPTION.getName()));

        CalendarEvent nextEvent = null;
        ListIterator<CalendarEvent> eventIterator = eventList.listIterator();
        if (eventIterator.hasNext()) {
            nextEvent = eventIterator.next();
        }
        Integer resWorkDays = 0;
        int iCount = 0;
        boolean hasWorkDays = false;
        // The loop compares dates only, so two times on the same local date give 0.
        while (compareDate(cDateTime, fnDateTime) < 0) {
            // Unlike addWorkDays, a calendar without working weekdays is only logged, and the
            // method returns 0 instead of throwing.
            if ((iCount > 7) && (!hasWorkDays)) {
                log.warn(String.format(NO_WORKING_DAYS_IN_CALENDAR, cDescription.getDisplayName()));
                return 0;
            }
            if ((nextEvent != null) && (nextEvent.isInEvent(cDateTime))) {
                if (nextEvent.isWorkingTime()) {
                    // A working event that runs past the end date adds every calendar day from the
                    // cursor to the end, after which the count is returned at once.
                    if (compareDate(nextEvent.getEnd(), fnDateTime) > 0) {
                        return resWorkDays + getDaysBetween(cDateTime, fnDateTime);
                    }
                    resWorkDays += nextEvent.getDaysCount();
                }
                // There is no else branch: after an event is consumed, the same iteration still
                // reads the weekday at the event's end, advances one day and may count it.
                cDateTime = nextEvent.getEnd();
                if (eventIterator.hasNext()) {
                    nextEvent = eventIterator.next();
                } else {
                    nextEvent = null;
                }
            }
            Integer dayOfWeek = cDateTime.getDayOfWeek();
            cDateTime = cDateTime.plusDays(1);
            if (cDescription.getDay(dayOfWeek).isWorkingDay()) {
                resWorkDays++;
                hasWorkDays = true;
            }
            iCount++;
            if (CommonUtils.isMore(iCount, MAX_ADDABLE_WORKING_DAYS)) {
                throw new ServerException("В методе getWorkDays что-то пошло не так. Превышено максимальное кол-во итерраций: " + MAX_ADDABLE_WORKING_DAYS);
            }
        }
        return resWorkDays;
    }

    /**
     * Takes the description from the cache by short name and delegates.
     */
    public static Boolean isWorkingDay(String calendarShortName, DateTime dateTime) {
        CalendarDescription cDescription = CacheManager.getInstance().getCalendarDescription(calendarShortName);
        return isWorkingDay(cDescription, dateTime);
    }

    /**
     * isWorkingDay - найдем сначала событие календаря на этот день. Если событие не найдено, день определяется
     * по недельному расписанию календаря
     *
     * @param cDescription
     * @param dateTime
     *
     * @return
     */
    public static Boolean isWorkingDay(CalendarDescription cDescription, DateTime dateTime) {
        // Only event types in CalendarEventType.getExceptionTypes() are considered when looking up
        // the day's event.
        CalendarEvent cEvent = CalendarEvent.getCalendarEventOnDay(cDescription, dateTime, CalendarEventType.getExceptionTypes());
        return isWorkingDay(cDescription, dateTime, cEvent);
    }

    /**
     * The event decides only when it is present and actually covers dateTime. Otherwise the weekly
     * schedule entry for the ISO day of week gives the answer.
     */
    public static Boolean isWorkingDay(CalendarDescription cDescription, DateTime dateTime, CalendarEvent cEvent) {
        if ((cEvent != null) && cEvent.isInEvent(dateTime)) {
            return cEvent.isWorkingTime();
        }
        CalendarDay cDay = cDescription.getDay(dateTime.getDayOfWeek());
        return cDay.isWorkingDay();
    }

    /**
     * isWorkingTime - найдем сначала событие календаря на этот день. Если событие не найдено, время определяется
     * по недельному расписанию календаря
     *
     * @param cDescription
     * @param dateTime
     *
     * @return boolean
     */
    public static boolean isWorkingTime(CalendarDescription cDescription, DateTime dateTime) {
        CalendarEvent cEvent = CalendarEvent.getCalendarEventOnDay(cDescription, dateTime, CalendarEventType.getExceptionTypes());
        return isWorkingTime(cDescription, dateTime, cEvent);
    }

    /**
     * Time-level variant: with no covering event, the weekday's CalendarDay checks whether the
     * local time of day lies within its working hours.
     */
    public static boolean isWorkingTime(CalendarDescription cDescription, DateTime dateTime, CalendarEvent cEvent) {
        if ((cEvent != null) && cEvent.isInEvent(dateTime)) {
            return cEvent.isWorkingTime();
        }
        CalendarDay cDay = cDescription.getDay(dateTime.getDayOfWeek());
        return cDay.isInWorkTime(dateTime.toLocalTime());
    }

    /**
     * Delete this entity from calendar
     *
     * @param entityDTO
     */
    public static void removeEntityFromCalendar(EntityDTO entityDTO) {
        // The entity type id and key value are concatenated into the DELETE, which removes every
        // event row linked to this entity. It runs in the system workspace, whatever the current
        // one is.
        String deleteSql = "DELETE FROM ipcalendarevent WHERE ENTITYTYPE_ID=" + entityDTO.getEntityTypeId() + " AND ENTITY_ID=" + entityDTO.getKeyValue();
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, deleteSql);
    }

    /**
     * Add record to calendar if need it
     *
     * @param event
     */
    public static void createRecordByEvent(EntityDTO event) {
        // Acts only on events not linked to any entity (both entityTypeId and entityId empty) that
        // have a type outside the exception types. The eventType emptiness test comes before the
        // lowercase lookup, so short-circuiting skips that lookup when the type is empty.
        // Boolean.FALSE.equals makes a null result count as failing the condition.
        if (event.isFieldEmpty("entityTypeId")
            && event.isFieldEmpty("entityId")
            && Boolean.FALSE.equals(event.isFieldEmpty("eventType"))
            && Boolean.FALSE.equals(CalendarEventType.getExceptionTypes().contains(event.getAsString("eventType").toLowerCase()))) {
            // Looks for an active mapping for this event type restricted to the workspaces allowed
            // by CalendarEventMapping; the mapping then creates the record.
            EntityDTO cemDTO = QueryUtils.select().from(EntityNameConstants.CALENDAREVENTMAPPING)
                .where("eventType=:evtype and workspaceId in (:_ws_ids) and isActive=1")
                .bind("evtype", event.getAsString("eventType"))
                .bind("_ws_ids", CalendarEventMapping.getAllowedCalendarWorkspaceIds())
                .getRecord();
            if (!CommonUtils.isEmpty(cemDTO)) {
                CalendarEventMapping cem = new CalendarEventMapping(cemDTO);
                cem.createRecordByEvent(event);
            } else {
                // No mapping is not an error: the user gets a warning naming the event type and
                // current workspace, and nothing is created.
                ContextUtils.addMessage("Настройки меппинга не найдены для события '" + event.getAsString("eventType") +
                    "' и рабочего пространства " + ContextUtils.getWorkspaceId(), MessageType.WARNING);
            }
        }
    }


    /**
     * method syncRecordWithEvent
     *
     * @param entityDTO
     */
    public static void syncRecordWithEvent(EntityDTO entityDTO) {
        // Empty DTOs and rows from the history and comment tables are skipped. Unlike
        // syncRecordsWithEvents, this path does not check whether the mapping is active.
        if (CommonUtils.isEmpty(entityDTO)
            || "history".equalsIgnoreCase(entityDTO.getTableName())
            || EntityNameConstants.COMMENT_NAME.equalsIgnoreCase(entityDTO.getTableName())) {
            return;
        }
        CalendarEventMapping cem = CacheManager.getInstance().getCalendarEventMapping(entityDTO.getEntityTypeId());
        if ((cem != null) && (!cem.isEmpty())) {
            cem.syncRecordWithEvent(entityDTO);
        }
    }

    /**
     * method syncRecordsWithEvents
     *
     * @param tableName
     * @param recordList
     */
    public static void syncRecordsWithEvents(String tableName, List<EntityDTO> recordList) {
        if (tableName == null) {
            throw new IllegalArgumentException("tableName can't be null");
        }
        if (CommonUtils.isEmpty(recordList)) {
            return;
        }
        // The entity type is resolved from the table name within the current context workspace,
        // and one mapping is then applied to every record in list order.
        Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(ContextUtils.getWorkspaceId(), tableName);
        CalendarEventMapping calendarEventMapping = CacheManager.getInstance().getCalendarEventMapping(entityTypeId);
        // Any missing, empty or inactive mapping ends the call without touching the records.
        if ((calendarEventMapping == null) || (calendarEventMapping.isEmpty()) || (!calendarEventMapping.isActive())) {
            return;
        }
        for (EntityDTO entityDTO : recordList) {
            calendarEventMapping.syncRecordWithEvent(entityDTO);
        }
    }


    /**
     * This runs in the reverse direction: the event's entityTypeId names the linked source entity
     * type, and events without one are ignored. The old event is passed through so the mapping can
     * compare it with the new values.
     */
    public static void syncEventWithRecord(EntityDTO event, EntityDTO oldevent) {
        if (CommonUtils.isEmpty(event)) {
            return;
        }
        Integer sourceEntityTypeId = event.getAsInteger("entityTypeId");
        if (sourceEntityTypeId != null) {
            CalendarEventMapping cem = CacheManager.getInstance().getCalendarEventMapping(sourceEntityTypeId);
            if (!cem.isEmpty()) {
                cem.syncEventWithRecord(event, oldevent);
            }
        }
    }

    public static void deleteCalendarEvents(Integer entityTypeId, Integer entityId) {
        // Returns at once when entityTypeId equals EntityNameConstants.CALENDAREVENT, so nothing
        // is deleted in that case.
        if (EntityNameConstants.CALENDAREVENT.equals(entityTypeId)) {
            return;
        }
        CalendarEventMapping cem = CacheManager.getInstance().getCalendarEventMapping(entityTypeId);
        if (!cem.isEmpty()) {

            // Linked events are deleted only when a non-empty mapping exists for the type,
            // matching on both type id and entity id.
            QueryUtils.deleteRecords("calendarevent", "entityTypeId=" + entityTypeId
                + " and entityId=" + entityId);
        }
    }


    /**
     * Удалить все дни указанного календаря
     *
     * @param calendarId
     */
    static void deleteCalendarDays(Integer calendarId) {
        // A null id is a no-op. Otherwise every day row of that calendar in the system schema is
        // deleted through the system workspace.
        if (calendarId == null) {
            return;
        }
        String deleteSql = "DELETE FROM system.ipcalendarday WHERE CALENDAR_ID=" + calendarId;
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, deleteSql);
    }


    /**
     * Keeps the local date and replaces the time fields, so any date at 10:15 with LocalTime 08:30
     * gives the same date at 08:30:00.000.
     */
    public static DateTime setLocalTime(DateTime dateTime, LocalTime localTime) {
        DateTime sDateTime = getDayStart(dateTime);
        return sDateTime.withHourOfDay(localTime.getHourOfDay()).withMinuteOfHour(localTime.getMinuteOfHour())
            .withSecondOfMinute(localTime.getSecondOfMinute()).withMillisOfSecond(localTime.getMillisOfSecond());

    }

    /**
     * Returns null for a null id or when no calendar record is found. The fetched record is marked
     * read-only before its short name is read.
     */
    public static String getCalendarNameById(Integer calendarId) {
        if (calendarId != null) {
            EntityDTO calendar = QueryUtils.select(FieldNameConstants.SHORT_NAME).from(EntityNameConstants.CALENDAR).whereId(calendarId).getRecord();
            if (!CommonUtils.isEmpty(calendar)) {
                calendar.setReadOnly();
                return calendar.getAsString(FieldNameConstants.SHORT_NAME);
            }
        }
        return null;
    }


    /**
     * beforeSaveSetCalendarEventMapping
     *
     * @param calendarEventMappingDTO - запись маппинга событий календаря
     */
    public static void beforeSaveSetCalendarEventMapping(EntityDTO calendarEventMappingDTO) {
        // Only calendar event mapping records are processed, and every other entity type passes
        // through unchanged.
        if (!CommonUtils.isSame(calendarEventMappingDTO.getEntityTypeId(), EntityNameConstants.CALENDAREVENTMAPPING)) {
            return;
        }
        Integer entityTypeId = calendarEventMappingDTO.getAsInteger("entityTypeId");
        if (entityTypeId == null) {
            log.warn("EntityTypeId is NULL");
            // A missing entity type deactivates the mapping, but execution continues to the entity
            // description lookup.
            calendarEventMappingDTO.set("isActive", false);
        }
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        // The workspace is always copied from the target entity's description, then read back for
        // the checks below.
        calendarEventMappingDTO.set("workspaceId", eDescription.getWorkspaceId());
        Integer workspaceId = calendarEventMappingDTO.getAsInteger("workspaceId");
        if (workspaceId == null) {
            log.warn("Workspace is NULL for EntityType withId: " + entityTypeId);
            calendarEventMappingDTO.set("isActive", false);
        }
        Integer srcCalendarId = calendarEventMappingDTO.getAsInteger("calendarId");
        if (srcCalendarId != null) {
            CalendarDescription cd = new CalendarDescription(srcCalendarId);
            // When the chosen calendar belongs to a different workspace than the mapping, its id
            // is replaced by the calendar configured on the mapping's workspace.
            if (!CommonUtils.isSame(cd.getWorkspaceId(), workspaceId)) {
                Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
                calendarEventMappingDTO.set("calendarId", workspace.getCalendarId());
            }
        }
    }

    // ======= Функции получения даты/времени по работе с таймзонами =========

    /**
     * Метод getServerDateTime() получает текущее время сервера
     *
     * @return
     */
    public static DateTime getServerDateTime() {
        // The current instant in Joda's default zone.
        return new DateTime(new Date());
    }

    /**
     * Day 14 exists in every month, and noon avoids transitions that some zones make around
     * midnight. The field's maximum then gives the month length: February gives 29 in a leap year
     * and 28 otherwise. A month outside 1 to 12 makes the constructor throw.
     */
    public static int getDaysOfMonth(int year, int month) {
        DateTime dateTime = new DateTime(year, month, 14, 12, 0, 0, 0);
        return dateTime.dayOfMonth().getMaximumValue();
    }

    /**
     * Uses the same mid-month noon construction in January; dayOfYear's maximum is 366 in leap
     * years and 365 otherwise.
     */
    public static int getDaysOfYear(int year) {
        DateTime dateTime = new DateTime(year, 1, 14, 12, 0, 0, 0);
        return dateTime.dayOfYear().getMaximumValue();
    }

    /**
     * Метод getUserTimeZone получает временную зону по указанному userId
     *
     * @param userId
     * @return
     */
    public static DateTimeZone getUserTimeZone(Integer userId) {
        return UserUtils.getUserTimeZone(userId);
    }

    /**
     * Метод getCurrentUserTimeZone получает временную зону для текущего пользователя
     *
     * @return
     */
    public static DateTimeZone getCurrentUserTimeZone() {
        // Falls back to Joda's default zone when the context has no current user, or when that
        // user's time zone is null, since map then yields an empty Optional.
        return Optional.ofNullable(ContextUtils.getCurrentUser()).map(User::getTimeZone)
            .orElse(DateTimeZone.getDefault());
    }

    /**
     * Метод toCurrentUserTimeZone приводит время к часовому поясу текущего пользователя
     *
     * @param dateTime
     * @return
     */
    public static DateTime toCurrentUserTimeZone(final DateTime dateTime) {
        // Keeps the instant and changes only the zone the fields are shown in.
        return dateTime.withZone(getCurrentUserTimeZone());
    }

    /**
     * Метод возвращает текущее время для текущего пользователя
     *
     * @return
     */
    public static DateTime createCurrentUserDateTime() {
        return toCurrentUserTimeZone(DateTime.now());
    }

    /**
     * Метод createCurrentUserDateTime создаёт новый DateTime в часовом поясе текущего пользователя.
     *
     * @param year
     * @param monthOfYear
     * @param dayOfMonth
     * @param hourOfDay
     * @param minuteOfHour
     * @param secondOfMinute
     * @return
     */
    public static DateTime createCurrentUserDateTime(final int year, final int monthOfYear, final int dayOfMonth,
                                                     final int hourOfDay, final int minuteOfHour, final int secondOfMinute) {
        // Interprets the fields as local time in the current user's zone. Joda throws for
        // out-of-range fields or a local time that falls in a daylight-saving gap.
        return new DateTime(
            year, monthOfYear, dayOfMonth,
            hourOfDay, minuteOfHour, secondOfMinute,
            getCurrentUserTimeZone());
    }

    /**
     * Метод createCurrentUserDateTime создаёт новый DateTime в часовом поясе текущего пользователя.
     *
     * @param year
     * @param monthOfYear
     * @param dayOfMonth
     * @param hourOfDay
     * @param minuteOfHour
     * @return
     */
    public static DateTime createCurrentUserDateTime(final int year, final int monthOfYear, final int dayOfMonth,
                                                     final int hourOfDay, final int minuteOfHour) {
        // Seconds and milliseconds are set to zero.
        return new DateTime(
            year, monthOfYear, dayOfMonth,
            hourOfDay, minuteOfHour, 0,
            getCurrentUserTimeZone());
    }

    /**
     * Метод createCurrentUserDateTime создаёт новый DateTime в часовом поясе текущего пользователя.
     *
     * @param year
     * @param monthOfYear
     * @param dayOfMonth
     * @param hourOfDay
     * @return
     */
    public static DateTime createCurrentUserDateTime(final int year, final int monthOfYear, final int dayOfMonth,
                                                     final int hourOfDay) {
        // Minutes, seconds and milliseconds are set to zero.
        return new DateTime(
            year, monthOfYear, dayOfMonth,
            hourOfDay, 0, 0,
            getCurrentUserTimeZone());
    }

    /**
     * Метод changeTimeZoneRetainFields меняет часовой пояс, сохраняя значения полей даты и времени
     *
     * @param dateTime
     * @param dateTimeZone
     * @return
     */
    public static DateTime changeTimeZoneRetainFields(final DateTime dateTime, final DateTimeZone dateTimeZone) {
        // A null dateTime is rejected, and a null zone returns the input unchanged. Otherwise the
        // local fields are kept and the instant moves: 10:00 in UTC becomes 10:00 at UTC+3, which
        // is 07:00 UTC.
        if (dateTime == null) {
            throw new ValidationException("changeTimeZoneRetainFields: dateTime can't be null");
        }
        if (dateTimeZone == null) {
            return dateTime;
        }
        return dateTime.withZoneRetainFields(dateTimeZone);
    }


    /**
     * The template takes one %s, the calendar's display name. addWorkDays, getNextWorkDay and
     * getPrevWorkDay throw with this text, while getWorkDays only logs it.
     */
    public static final String NO_WORKING_DAYS_IN_CALENDAR = "В календаре %s нет рабочих дней.";
    /**
     * Iteration cap for the addWorkDays and getWorkDays loops, where each iteration covers one day
     * or one event; 36500 is 100 times 365 days.
     */
    public static final int MAX_ADDABLE_WORKING_DAYS = 36500;
}
