/*
 * Creates a test database and inserts a holiday event over JDBC before Hibernate starts, then
 * loads calendar 1 once for all tests. The tests check the next daily run times and the
 * working-hour arithmetic across the holiday and weekend. A last test adds a working-weekend
 * exception and counts work days.
 */
package ru.ip.server.module.planning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ip.server.Constants;
import ru.ip.server.TestDatabase;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CalendarUtils;

/**
 * Next planned times on the shipped default calendar (working days Monday to Friday, 09:00-18:00) with a holiday
 * on Friday 2024-04-05; a daily schedule takes its calendar by name or description.
 */
class CalendarPlanningTest {

    private static final LocalTime TEN = new LocalTime(10, 0);
    private static TestDatabase db;
    private static CalendarDescription calendar;

    @BeforeAll
    static void start() throws Exception {
        db = TestDatabase.create();
        // The holiday is written before the session factories start and before the calendar is
        // loaded, so the loaded calendar already contains it.
        try (Connection c = DriverManager.getConnection(db.url(), "postgres", ""); Statement st = c.createStatement()) {
            st.execute("INSERT INTO system.ipcalendarevent (calendar_event_id, calendar_id, event_type, day_type, start_time, end_time, display_name, workspace_id, is_active)"
                    + " VALUES (1, 1, 'holiday', 'nonworking', '2024-04-05 00:00', '2024-04-06 00:00', 'Holiday', 1, 1)");
        }
        HibernateUtil.startSystemFactory();
        HibernateUtil.start();
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        // Loaded once and shared by each test that takes the calendar as an object.
        calendar = new CalendarDescription(1);
    }

    @AfterAll
    static void stop() throws Exception {
        db.close();
    }

    /**
     * Builds an on-the-hour time in the test's fixed year and the default zone.
     */
    private static DateTime at(int month, int day, int hour) {
        return new DateTime(2024, month, day, hour, 0);
    }

    @Test
    void workingDailySkipsHolidayAndWeekend() {
        // From Thursday noon, that day's 10:00 has passed, Friday is the holiday and the weekend
        // is off, so the next run is Monday at 10:00. This calendar is looked up by the name
        // "default".
        assertEquals(at(4, 8, 10), new WorkingDailyPlanningService("default", TEN, 1).getNextTimeList(at(4, 4, 12), 1).get(0));
        // At Thursday 09:00 the 10:00 slot is still ahead, so the next run is the same day. This
        // calendar is passed as the loaded description.
        assertEquals(at(4, 4, 10), new WorkingDailyPlanningService(calendar, TEN, 1).getNextTimeList(at(4, 4, 9), 1).get(0));
    }

    @Test
    void workingHoursAreAddedPastHolidayAndWeekend() {
        // From Thursday 17:00 one working hour remains until 18:00. The second hour begins Monday
        // at 09:00, so the result is Monday 10:00.
        assertEquals(at(4, 8, 10), CalendarUtils.plusPeriodByCalendar(calendar, DateTimeZone.getDefault(), at(4, 4, 17), Period.hours(2)));
        // Subtracting two working hours from Monday 10:00 reverses the step and ends on Thursday
        // at 17:00.
        assertEquals(at(4, 4, 17), CalendarUtils.minusPeriodByCalendar(calendar, at(4, 8, 10), Period.hours(2)));
    }

    @Test
    void workDaysEndWithTheRangeInsideAWorkingWeekend() throws Exception {
        try (Connection c = DriverManager.getConnection(db.url(), "postgres", ""); Statement st = c.createStatement()) {
            // Marks the Saturday and Sunday after the next Friday as working days for calendar 1.
            st.execute("INSERT INTO system.ipcalendarevent (calendar_event_id, calendar_id, event_type, day_type, start_time, end_time, display_name, workspace_id, is_active)"
                    + " VALUES (2, 1, 'exception', 'working', '2024-04-13 00:00', '2024-04-15 00:00', 'Working weekend', 1, 1)");
        }
        // Friday and the working Saturday; the working Sunday is past the range's end
        assertEquals(2, CalendarUtils.getWorkDays("default", at(4, 12, 0), at(4, 14, 0)));
    }
}
