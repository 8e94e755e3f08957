/*
 * Carries calendar metadata for a scheduler display: the calendar start date converted to a
 * Timestamp and the default time scale, both fixed at construction and set in every metadata mode.
 */
package ru.ip.server.rest.v2.meta;

import java.sql.Timestamp;

import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class SchedulerDisplayMetadata extends CalendarDisplayMetadata {

    private final Timestamp calendarStartDate;
    private final TimeUnits defaultTimeScale;

    public SchedulerDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        calendarStartDate = CastUtils.getTimestampValue(displayDescription.getCalendarStartDate());
        // Falls back to MONTH when the display has no time scale configured.
        defaultTimeScale = CommonUtils.nullSub(displayDescription.getDefaultTimeScale(), TimeUnits.MONTH);
    }

    public Timestamp getCalendarStartDate() {
        return calendarStartDate;
    }

    public TimeUnits getDefaultTimeScale() {
        return defaultTimeScale;
    }

}
