/*
 * Plans times a fixed number of time units apart. getNextTimeWithoutCalendar adds the interval
 * once, and getNextTimeWithoutShift keeps adding it until isWorkingTime accepts the result.
 * doShift applies the separate inherited shift settings, going through the working calendar when
 * one is described.
 */
package ru.ip.server.module.planning;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Сервис планирования в получении каждого интервала
 */
public class IntervalPlanningService extends BasePlanningService {

    private final TimeUnits timeUnit;
    private final Integer unitCount;

    public IntervalPlanningService(String timeUnitString, Integer unitCount) {
        this(DateTimeZone.getDefault(), timeUnitString, unitCount);
    }

    public IntervalPlanningService(DateTimeZone dateTimeZone, String timeUnitString, Integer unitCount) {
        this.dateTimeZone = dateTimeZone;
        // Unlike the time-of-day services, this one turns on the inherited
        // addStartTimeToNextTimesList flag.
        this.addStartTimeToNextTimesList = true;
        // The unit is looked up by name, and a null result makes validate below throw.
        this.timeUnit = CommonUtils.searchEnumItemByName(
                TimeUnits.class,
                timeUnitString
        );
        this.unitCount = unitCount;
        validate();
    }

    /**
     * Проверка корректности инициализации параметров сервиса
     */
    @Override
    public void validate() {
        // Only presence is checked here; the sign and size of unitCount are not.
        if (timeUnit == null || unitCount == null)
            throw new ValidationException(String.format(
                    "Укажите параметр %s для %s",
                    "интервал ('Ед изменения' и 'Кол-во единиц')",
                    this.getClass().getSimpleName()
            ));
    }

    @Override
    DateTime doShift(DateTime dateTime) {
        // With no shift unit or count, the date passes through unchanged. Otherwise the shift is
        // added plainly, or, when calendarDescription is set, converted to a period and added by
        // the calendar.
        if (shiftTimeUnit == null || shiftUnitCount == null) return dateTime;
        if (calendarDescription == null)
            return shiftTimeUnit.plusInterval(dateTime, shiftUnitCount);
        else
            return CalendarUtils.plusPeriodByCalendar(
                    calendarDescription,
                    dateTimeZone,
                    dateTime,
                    shiftTimeUnit.toPeriod(shiftUnitCount)
            );
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        validate();
        return timeUnit.plusInterval(startDateTime, unitCount);
    }

    @Override
    public DateTime getNextTimeWithoutShift(DateTime startDateTime) {
        //проверка параметров
        validate();

        //вычисление следующего времени
        DateTime nextDateTime = getNextTimeWithoutCalendar(startDateTime);
        int cnt = 0;
        // Each non-working result is stepped by another full interval; for example, with unitCount
        // 2 the candidates are 2, 4 and 6 units past the start. The guard throws once the extra
        // steps exceed MAX_LOOPS.
        while (!isWorkingTime(nextDateTime)) {
            nextDateTime = getNextTimeWithoutCalendar(nextDateTime);
            cnt++;
            if (cnt > MAX_LOOPS)
                throw new ServerException("Превышен максимальный лимит попыток вычисления след. даты генерации начиная с "
                        + startDateTime + " на основании календаря "
                        + getCalendar().toString() + " и расписанию " + toString());
        }
        return nextDateTime;
    }

    @Override
    public String toString() {
        return "IntervalPlanningService{"
                + "timeUnit=" + timeUnit
                + ", unitCount=" + unitCount
                + '}';
    }

}
