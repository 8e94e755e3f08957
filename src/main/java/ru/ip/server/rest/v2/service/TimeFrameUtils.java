/*
 * Static helpers that find the date-time window a display shows. The window is read from the
 * startdatetime and enddatetime search fields. It falls back to a period derived from the
 * display's calendar settings when those fields are missing or must not be trusted.
 */
package ru.ip.server.rest.v2.service;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class TimeFrameUtils {

    private TimeFrameUtils() { }

    public static final String START_DATE_TIME_FIELD = "startdatetime";
    public static final String END_DATE_TIME_FIELD = "enddatetime";

    /**
     * Expects a non-null map, since it is read directly. Each value goes through
     * CastUtils.getDateTime, and the pair holds the start and end in that order.
     */
    public static Pair<DateTime, DateTime> extractFromToDateTime(Map<String, Object> searchFields) {
        DateTime fromDate = CastUtils.getDateTime(searchFields.get(START_DATE_TIME_FIELD));
        DateTime toDate = CastUtils.getDateTime(searchFields.get(END_DATE_TIME_FIELD));
        return Pair.of(fromDate, toDate);
    }

    public static Pair<DateTime, DateTime> getTimeFrame(DisplayDescription displayDescription, DisplayDataRequest request) {
        // Null search fields yield null start and end dates rather than an exception.
        DateTime stDateTime = Optional.ofNullable(request.getSearchFields())
                .map(searchFields -> CastUtils.getDateTime(searchFields.get(START_DATE_TIME_FIELD)))
                .orElse(null);
        DateTime fnDateTime = Optional.ofNullable(request.getSearchFields())
                .map(searchFields -> CastUtils.getDateTime(searchFields.get(END_DATE_TIME_FIELD)))
                .orElse(null);
        // True when the display's calendar start-date code refers to the search-fields constant.
        // The start date then depends on the search fields, so the dates in the request are
        // ignored and the window is recomputed.
        Boolean isDependsOnSearchFields = Optional.ofNullable(displayDescription.getCalendarStartDateCalculation())
                .map(code -> code.contains(CodeExecutorConstants.SEARCH_FIELDS))
                .orElse(false);
        // The default window is used when either bound is missing or the code depends on the
        // search fields. With no default time scale set, MONTH is used. The start is the scale's
        // start of the calendar start date, and the end is one scale interval after it.
        if (stDateTime == null || fnDateTime == null || isDependsOnSearchFields) {
            TimeUnits timeScale = CommonUtils.nullSub(displayDescription.getDefaultTimeScale(), TimeUnits.MONTH);
            stDateTime = timeScale.getStartOf(displayDescription.getCalendarStartDate());
            fnDateTime = timeScale.plusInterval(stDateTime, 1);
        }
        return Pair.of(stDateTime, fnDateTime);
    }
}
