package ru.ip.server.module.planning;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import ru.ip.server.calendar.CalendarDay;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;

/**
 * A schedule that plans at a time of day; the shift keeps that time of day.
 */
public abstract class TimeOfDayPlanningService extends BasePlanningService {

    protected LocalTime timeOfDay;

    @Override
    DateTime doShift(DateTime dateTime) {
        if (shiftTimeUnit == null || shiftUnitCount == null) {
            return dateTime;
        }
        DateTime shiftedDateTime = (calendarDescription == null)
                ? shiftTimeUnit.plusInterval(dateTime, shiftUnitCount)
                : CalendarUtils.plusPeriodByCalendar(calendarDescription, dateTimeZone, dateTime, shiftTimeUnit.toPeriod(shiftUnitCount));
        return shiftedDateTime.withTime(timeOfDay);
    }

    /**
     * Validates the parameters, and that the calendar, if set, has a working day in its week.
     */
    protected void validateTimeOfDateWithCalendar() {
        validate();
        if (calendarDescription != null
                && calendarDescription.getWeekDayMap().values().stream().noneMatch(CalendarDay::isWorkingDay)) {
            throw new ValidationException("Календарь " + calendarDescription.getDisplayName() + " не содержит рабочих дней");
        }
    }
}
