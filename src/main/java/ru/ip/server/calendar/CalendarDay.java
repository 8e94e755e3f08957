package ru.ip.server.calendar;

import org.joda.time.LocalTime;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ru.ip.server.entity.EntityDTO;

/**
 * One day of the week of a calendar's schedule (a calendarday row): whether it is worked and its working hours.
 * A day without hours is worked all day long.
 */
public class CalendarDay {

    private final Integer dayOfWeek;
    private final boolean workingDay;
    private final LocalTime startTime;
    private final LocalTime endTime;

    public CalendarDay(Integer dayOfWeek, boolean workingDay, LocalTime startTime, LocalTime endTime) {
        this.dayOfWeek = dayOfWeek;
        this.workingDay = workingDay;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public CalendarDay(EntityDTO dayDTO) {
        this(dayDTO.getAsInteger("dayOfWeek"), Boolean.TRUE.equals(dayDTO.getAsBoolean("isWorkingDay")),
                toLocalTime(dayDTO, "startTime"), toLocalTime(dayDTO, "endTime"));
    }

    private static LocalTime toLocalTime(EntityDTO dayDTO, String fieldName) {
        return dayDTO.isFieldEmpty(fieldName) ? null : new LocalTime(dayDTO.getAsTime(fieldName));
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public boolean isWorkingDay() {
        return workingDay;
    }

    public String getStartTime() {
        return startTime == null ? null : startTime.toString("HH:mm");
    }

    public String getEndTime() {
        return endTime == null ? null : endTime.toString("HH:mm");
    }

    /**
     * Start of the working hours, midnight when the day has none.
     */
    @JsonIgnore
    public LocalTime getWorkStart() {
        return startTime == null ? LocalTime.MIDNIGHT : startTime;
    }

    /**
     * End of the working hours, null for the end of the day.
     */
    @JsonIgnore
    public LocalTime getWorkEnd() {
        return endTime == null || LocalTime.MIDNIGHT.equals(endTime) ? null : endTime;
    }

    public boolean isInWorkTime(LocalTime time) {
        return workingDay && !time.isBefore(getWorkStart()) && (getWorkEnd() == null || time.isBefore(getWorkEnd()));
    }
}
