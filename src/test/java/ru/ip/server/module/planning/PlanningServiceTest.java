/*
 * Checks the next planned times of three schedule kinds against fixed UTC dates. The kinds are a
 * weekday in a chosen week of each month, a fixed hourly interval, and constructors that must
 * refuse out-of-range values. Each case builds a service directly and compares what
 * getNextTimeList returns with times made by the at helper.
 */
package ru.ip.server.module.planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.junit.jupiter.api.Test;

import ru.ip.server.exception.ValidationException;

/**
 * Next planned times of the schedules without a calendar, from fixed dates.
 */
class PlanningServiceTest {

    private static final DateTimeZone UTC = DateTimeZone.UTC;
    private static final LocalTime TEN = new LocalTime(10, 0);

    /**
     * Builds a whole-hour UTC time, so expected values compare equal to the services' results in
     * both instant and zone.
     */
    private static DateTime at(int year, int month, int day, int hour) {
        return new DateTime(year, month, day, hour, 0, UTC);
    }

    @Test
    void firstTuesdayOfMonthGivesTheNextOnesInOrder() {
        DayInWeekOfMonthPlanningService service = new DayInWeekOfMonthPlanningService(UTC, TEN,
                Collections.singletonList(2), Collections.singletonList(1));
        // 2024-03-06 is a Wednesday after March's first Tuesday (the 5th), so the first time found
        // is April 2, the first Tuesday of April, at ten.
        assertEquals(at(2024, 4, 2, 10), service.getNextTimeList(at(2024, 3, 6, 12), 1).get(0));
        // A start exactly at the planned time counts it; the list then steps past it.
        assertEquals(Arrays.asList(at(2024, 4, 2, 10), at(2024, 5, 7, 10), at(2024, 6, 4, 10)),
                service.getNextTimeList(at(2024, 4, 2, 10), 3));
    }

    @Test
    void intervalListStartsAtTheStart() {
        List<DateTime> times = new IntervalPlanningService(UTC, "HOUR", 2).getNextTimeList(at(2024, 3, 6, 12), 3);
        // With a two-hour step from 12:00, the start itself is the first time, followed by 14:00
        // and 16:00.
        assertEquals(Arrays.asList(at(2024, 3, 6, 12), at(2024, 3, 6, 14), at(2024, 3, 6, 16)), times);
    }

    @Test
    void invalidDayOfWeekIsRejected() {
        // Weekday 8 is outside the range 1 to 7 that Joda-Time uses for Monday to Sunday.
        assertThrows(ValidationException.class, () -> new DayInWeekOfMonthPlanningService(UTC, TEN,
                Collections.singletonList(8), Collections.singletonList(1)));
    }

    @Test
    void weekOrMonthZeroIsRejectedRatherThanSearchedForever() {
        // A week number of 0 matches no date, so the constructor must refuse it up front instead
        // of leaving a search to run on.
        assertThrows(ValidationException.class, () -> new DayInWeekOfMonthPlanningService(UTC, TEN,
                Collections.singletonList(2), Collections.singletonList(0)));
        assertThrows(ValidationException.class, () -> new DayInWeekAndMonthAnnuallyPlanningService(UTC, TEN,
                Collections.singletonList(2), Collections.singletonList(1), Collections.singletonList(0)));
    }
}
