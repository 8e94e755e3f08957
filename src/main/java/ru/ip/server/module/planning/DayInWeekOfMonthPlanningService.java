/*
 * Finds the next moment at a fixed time of day that falls on a chosen weekday whose ordinal within
 * its month is chosen, such as the first and third Monday of every month. The constructor cleans,
 * sorts and validates the two lists. getNextTimeWithoutCalendar then scans forward one
 * Monday-to-Sunday week at a time, testing each candidate with getDayOfWeekInMonth, without
 * consulting a working calendar.
 */
package ru.ip.server.module.planning;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Сервис планирования в получении N-ой недели M-го дня ежемесячно
 */
public class DayInWeekOfMonthPlanningService extends TimeOfDayPlanningService {

    /**
     * Weekdays run from 1 (Monday) to 7 (Sunday) as Joda numbers them, sorted ascending.
     */
    private final List<Integer> days;
    /**
     * Ordinal of the weekday in its month, from 1 to 5; 5 occurs only for the 29th to 31st.
     */
    private final List<Integer> weeks;

    public DayInWeekOfMonthPlanningService(
            LocalTime timeOfDay,
            List<Integer> days,
            List<Integer> weeks
    ) {
        this(DateTimeZone.getDefault(), timeOfDay, days, weeks);
    }

    public DayInWeekOfMonthPlanningService(
            DateTimeZone dateTimeZone,
            LocalTime timeOfDay,
            List<Integer> days,
            List<Integer> weeks
    ) {
        this.dateTimeZone = dateTimeZone;
        this.timeOfDay = timeOfDay;
        this.days = CommonUtils.removeNullsAndDuplicates(days);
        this.weeks = CommonUtils.removeNullsAndDuplicates(weeks);
        // Sorting lets the loop return the earliest matching weekday of a week, since it stops at
        // the first match.
        Collections.sort(this.days);
        Collections.sort(this.weeks);
        validate();
    }

    /**
     * Номера дней недели: от 1 до 7
     *
     * @return список чисел из отрезка от 1 до 7
     */
    public List<Integer> getDays() {
        return days;
    }

    /**
     * Номера недель в месяце; >0
     *
     * @return список чисел >0
     */
    public List<Integer> getWeeks() {
        return weeks;
    }

    /**
     * Проверка корректности инициализации параметров сервиса
     */
    @Override
    public void validate() {
        if (timeOfDay == null)
            throw new ValidationException(String.format(
                    "Укажите параметр %s для %s",
                    "'Время дня' (timeOfDay)",
                    this.getClass().getSimpleName()
            ));
        if (CommonUtils.isEmpty(days))
            throw new ValidationException(String.format(
                    "Укажите параметр %s для %s",
                    "'Дни' (days)",
                    this.getClass().getSimpleName()
            ));
        if (CommonUtils.isEmpty(weeks))
            throw new ValidationException(String.format(
                    "Укажите параметр %s для %s",
                    "'Номера недель' (weeks)",
                    this.getClass().getSimpleName()
            ));
        for (Integer day : days)
            if (day < 1 || day > 7)
                throw new ValidationException("Некорректный номер дня недели: " + day);
        for (Integer week : weeks)
            if (week < 1 || week > 5)
                throw new ValidationException("Некорректный номер недели: " + week);
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime)  {
        //проверка параметров
        validate();

        //вычисление следующего времени
        LocalTime startTime = startDateTime.toLocalTime();
        DateTime calcDateTime = startDateTime;
        // The comparison is strict, so a start exactly at timeOfDay still counts the current day.
        if (startTime.isAfter(timeOfDay))
            calcDateTime = CalendarUtils.getDayStart(calcDateTime).plusDays(1);
        else
            calcDateTime = CalendarUtils.getDayStart(calcDateTime);
        int calcDay = calcDateTime.getDayOfWeek();
        for (int day: days) {
            // Near a month end the candidate may fall in the next month, and its ordinal is then
            // counted in that month; for example, Wednesday the 1st gives 1.
            int dayOfWeekInMonth = getDayOfWeekInMonth(calcDateTime.withDayOfWeek(day));
            // Example: start Friday the 3rd at 08:00 with timeOfDay 09:00, days [2] and weeks [1].
            // The day stays (calcDay 5), and 2 is below 5, so the call recurses from Monday the
            // 6th. Tuesday the 7th has ordinal (7-1)/7+1 = 1, giving the 7th at 09:00.
            if (day >= calcDay && weeks.contains(dayOfWeekInMonth)) {
                calcDateTime = calcDateTime.plusDays(day - calcDay);
                return calcDateTime.withTime(timeOfDay);
            }
        }
        // Adding 7 - calcDay + 1 days reaches next Monday at midnight, so each unmatched week adds
        // one level of recursion.
        return getNextTimeWithoutCalendar(calcDateTime.plusDays(7 - calcDay + 1));
    }

    /**
     * Вычисление недели в месяце, в которую попадает день
     *
     * @param calcDateTime время отфильтрованное по дню недели
     * @return порядковый номер этого дня недели в месяце
     */
    private static int getDayOfWeekInMonth(DateTime calcDateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                calcDateTime.getYear(),
                calcDateTime.getMonthOfYear() - 1,
                calcDateTime.getDayOfMonth()
        );
        // Only the day of month drives DAY_OF_WEEK_IN_MONTH, as (day - 1) / 7 + 1.
        return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    }

    @Override
    public String toString() {
        return "DayInWeekMonthlyPlanningService{"
                + "days=" + days
                + ", weeks=" + weeks
                + ", timeOfDay=" + timeOfDay
                + '}';
    }

}
