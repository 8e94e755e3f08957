/*
 * Finds the next moment at a fixed time of day that falls on a chosen weekday, where that
 * weekday's ordinal within its month and the month itself are both chosen, such as the second
 * Tuesday of March. The constructor cleans, sorts and validates the three lists.
 * getNextTimeWithoutCalendar then scans forward one Monday-to-Sunday week at a time, using
 * getDayOfWeekInMonth and getMonth to test each candidate weekday. No working calendar is
 * consulted here.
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
 * Сервис планирования в получении N-ой недели M-го дня M-го месяца ежегодно
 */
public class DayInWeekAndMonthAnnuallyPlanningService extends TimeOfDayPlanningService {

    /**
     * Weekdays run from 1 (Monday) to 7 (Sunday), matching Joda's getDayOfWeek, and are kept in
     * ascending order.
     */
    private final List<Integer> days;
    /**
     * Ordinal of a weekday in its month, from 1 to 5: the 1st to 7th give 1, and the 29th to 31st
     * give 5.
     */
    private final List<Integer> weeks;
    private final List<Integer> months;

    public DayInWeekAndMonthAnnuallyPlanningService(
            LocalTime timeOfDay,
            List<Integer> days,
            List<Integer> weeks,
            List<Integer> months
    ) {
        this(DateTimeZone.getDefault(), timeOfDay, days, weeks, months);
    }

    public DayInWeekAndMonthAnnuallyPlanningService(
            DateTimeZone dateTimeZone,
            LocalTime timeOfDay,
            List<Integer> days,
            List<Integer> weeks,
            List<Integer> months
    ) {
        this.dateTimeZone = dateTimeZone;
        this.timeOfDay = timeOfDay;
        this.days = CommonUtils.removeNullsAndDuplicates(days);
        this.weeks = CommonUtils.removeNullsAndDuplicates(weeks);
        this.months = CommonUtils.removeNullsAndDuplicates(months);
        // Ascending order matters because the search returns the first matching weekday in list
        // order, which must be the earliest in the week.
        Collections.sort(this.days);
        Collections.sort(this.weeks);
        Collections.sort(this.months);
        validate();
    }

    /**
     * Номера дней недели: от 1 (понедельник) до 7 (воскресенье)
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
     * Номера месяцев в году, [1-12]
     *
     * @return список чисел из отрезка от 1 до 12
     */
    public List<Integer> getMonths() {
        return months;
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
                    "'Номера недель' (week)",
                    this.getClass().getSimpleName()
            ));
        if (CommonUtils.isEmpty(months))
            throw new ValidationException(String.format(
                    "Укажите параметр %s для %s",
                    "'Месяцы' (months)",
                    this.getClass().getSimpleName()
            ));
        for (Integer day : days)
            if (day < 1 || day > 7)
                throw new ValidationException("Некорректный номер дня недели: " + day);
        // A weekday's ordinal never exceeds 5, since 31 days hold at most five of any weekday.
        for (Integer week : weeks)
            if (week < 1 || week > 5)
                throw new ValidationException("Некорректный номер недели: " + week);
        for (Integer month : months)
            if (month < 1 || month > 12)
                throw new ValidationException("Некорректный номер месяца: " + month);
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime)  {
        //проверка параметров
        validate();

        //вычисление следующего времени
        LocalTime startTime = startDateTime.toLocalTime();
        DateTime calcDateTime = startDateTime;
        // isAfter is strict, so a start exactly at timeOfDay keeps the current day and may return
        // a time equal to the start.
        if (startTime.isAfter(timeOfDay))
            calcDateTime = CalendarUtils.getDayStart(calcDateTime).plusDays(1);
        else
            calcDateTime = CalendarUtils.getDayStart(calcDateTime);
        int calcDay = calcDateTime.getDayOfWeek();
        for (int day: days) {
            // withDayOfWeek stays in calcDateTime's Monday-to-Sunday week and may cross into a
            // neighbouring month; the ordinal and month are taken from that candidate date.
            int dayOfWeekInMonth = getDayOfWeekInMonth(calcDateTime.withDayOfWeek(day));
            int month = getMonth(calcDateTime.withDayOfWeek(day));
            // Example: start Wednesday the 15th at 10:00 with timeOfDay 09:00, days [1,3] and
            // weeks [3]. The search begins Thursday the 16th (calcDay 4), and neither day reaches
            // 4. The call then recurses from Monday the 20th, whose ordinal (20-1)/7+1 = 3
            // matches, giving the 20th at 09:00.
            if (day >= calcDay && weeks.contains(dayOfWeekInMonth) && months.contains(month)) {
                calcDateTime = calcDateTime.plusDays(day - calcDay);
                return calcDateTime.withTime(timeOfDay);
            }
        }
        // Adding 7 - calcDay + 1 days reaches next Monday at midnight, which is never after
        // timeOfDay, so the next call scans that whole week; each unmatched week adds one level of
        // recursion.
        return getNextTimeWithoutCalendar(calcDateTime.plusDays(7 - calcDay + 1));
    }

    /**
     * Вычисление недели в месяце, в которую попадает день
     *
     * @param calcDateTime время отфильтрованное по дню недели
     * @return порядковый номер этого дня недели в месяце
     */
    private static int getDayOfWeekInMonth(DateTime calcDateTime) {
        // DAY_OF_WEEK_IN_MONTH depends only on the day of month, as (day - 1) / 7 + 1; for
        // example, the 15th gives 3.
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                calcDateTime.getYear(),
                calcDateTime.getMonthOfYear() - 1,
                calcDateTime.getDayOfMonth()
        );
        return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    }

    /**
     * Вычисление номера месяца для отфильтрованного дня
     *
     * @param calcDateTime время отфильтрованное по дню недели
     * @return номер месяца от 1 до 12
     */
    private static int getMonth(DateTime calcDateTime) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based and Joda's are 1-based, hence the -1 here and the +1 on
        // return.
        calendar.set(
                calcDateTime.getYear(),
                calcDateTime.getMonthOfYear() - 1,
                calcDateTime.getDayOfMonth()
        );
        return calendar.get(Calendar.MONTH) + 1;
    }

    @Override
    public String toString() {
        return "DayInWeekAndMonthAnnuallyPlanningService{"
                + "days=" + days
                + ", weeks=" + weeks
                + ", months=" + months
                + ", timeOfDay=" + timeOfDay
                + '}';
    }

}
