package ru.ip.server.module.planning;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.exception.ServerException;

/**
 * Сервис планирования в получении N-ого дня недели | месяца | года с определенным временем
 */
abstract class DayNumberPlanningService extends TimeOfDayPlanningService {

    /**
     * Used by getNextTimeWithoutShift and getWorkingDateTime. Anything other than SKIP, BEFORE or
     * AFTER makes non-working dates disappear from the lists.
     */
    private NonWorkingStrategy nonWorkingStrategy = NonWorkingStrategy.getDefault();

    /**
     * Стратегия назначения времени на нерабочие дни
     *
     * @return Стратегия назначения времени на нерабочие дни
     */
    public NonWorkingStrategy getNonWorkingStrategy() {
        return nonWorkingStrategy;
    }

    public void setNonWorkingStrategy(NonWorkingStrategy nonWorkingStrategy) {
        this.nonWorkingStrategy = nonWorkingStrategy;
    }

    @Override
    public DateTime getNextTimeWithoutShift(DateTime startDateTime) {
        //проверка параметров
        validateTimeOfDateWithCalendar();

        //вычисление следующего времени
        if (NonWorkingStrategy.SKIP.equals(nonWorkingStrategy))
            return super.getNextTimeWithoutShift(startDateTime);
        // For non-SKIP strategies the result may fall on a non-working day. The getNextTimeList
        // overloads then move or drop such dates.
        return getNextTimeWithoutCalendar(startDateTime);
    }

    @Override
    public List<DateTime> getNextTimeList(DateTime startDateTime, int cnt) {
        // Dates mapped to null are removed, so the list can be shorter than cnt. BEFORE or AFTER
        // can map two dates to the same working day, and these duplicates are kept.
        return super.getNextTimeList(startDateTime, cnt).stream()
                .map(this::getWorkingDateTime)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public List<DateTime> getNextTimeList(DateTime startDateTime, DateTime endDateTime) {
        return super.getNextTimeList(startDateTime, endDateTime).stream()
                .map(this::getWorkingDateTime)
                .filter(Objects::nonNull)
                .filter(d -> endDateTime.isAfter(d) || endDateTime.equals(d))
                .collect(Collectors.toList());
    }

    /**
     * Получение рабочего дня для заданной даты
     *
     * @param inpDateTime дата
     * @return рабочий день соответсвующий указанной дате или null если это делать запрещено
     */
    private DateTime getWorkingDateTime(DateTime inpDateTime) {
        if (isWorkingTime(inpDateTime))
            return inpDateTime;
        if (NonWorkingStrategy.BEFORE.equals(nonWorkingStrategy))
            return getPrevWorkingDay(inpDateTime);
        if (NonWorkingStrategy.AFTER.equals(nonWorkingStrategy))
            return getNextWorkingDay(inpDateTime);
        return null;
    }

    /**
     * Получение предыдущего рабочего дня, предшествующего указанной дате
     *
     * @param inpDateTime дата
     * @return предыдущий рабочий день, предшествующий указанной дате
     */
    private DateTime getPrevWorkingDay(DateTime inpDateTime) {
        int cnt = 0;
        // minusDays keeps the time of day, so only the date moves.
        DateTime prevDay = inpDateTime.minusDays(1);
        while (!isWorkingTime(prevDay)) {
            cnt++;
            prevDay = prevDay.minusDays(1);
            // Stops a calendar without working days from looping forever.
            if (cnt > MAX_LOOPS)
                throw new ServerException("Превышен максимальный лимит попыток вычисления предыдущего рабочего дня для "
                        + inpDateTime + " на основании календаря "
                        + getCalendar().toString() + " и расписанию " + toString());
        }
        return prevDay;
    }

    /**
     * Получение следующего рабочего дня, следующего за указанной датой
     *
     * @param inpDateTime дата
     * @return следующий рабочий день, следующего за указанной датой
     */
    private DateTime getNextWorkingDay(DateTime inpDateTime) {
        int cnt = 0;
        DateTime nextDay = inpDateTime.plusDays(1);
        while (!isWorkingTime(nextDay)) {
            cnt++;
            nextDay = nextDay.plusDays(1);
            // Same bound as the backward search; the time of day is kept by plusDays.
            if (cnt > MAX_LOOPS)
                throw new ServerException("Превышен максимальный лимит попыток вычисления следуюего рабочего дня для "
                        + inpDateTime + " на основании календаря "
                        + getCalendar().toString() + " и расписанию " + toString());
        }
        return nextDay;
    }
}
