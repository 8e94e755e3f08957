/*
 * Loads the items of a schedule planner display that fall in the requested time frame and adds one
 * record per series. The frame bounds are written into the request's search values and bound into
 * a date condition on the base query, and the fetched rows are enriched before the series records
 * are appended. Series names come from a second, grouped query built from the same request but
 * without the date condition. The total is read from the first row's _$_total_count field, with a
 * separate count query as fallback.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarFrame;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;

public class SchedulePlannerDataService implements ViewDataService {

    private static final Log log = Log.getLogger(SchedulePlannerDataService.class);

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {

        Pair<DateTime, DateTime> timeFrame = TimeFrameUtils.getTimeFrame(displayDescription, request);
        DateTime fromDateTime = timeFrame.getLeft();
        DateTime toDateTime = timeFrame.getRight();
        // The placeholders passed here must match the names bound below without the leading colon,
        // _f_start and _f_end.
        String timeFrameQuery = CalendarFrame.getTimeFrameQuery(displayDescription.getStartDateField(), displayDescription.getEndDateField(), ":_f_start", ":_f_end");

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        // Written into the request before prepareBaseQuery is called and left there, so the later
        // group query, built from the same request, receives them too.
        request.getDisplaySearchFields().getTypedFieldValues()
                .put("sch_start_date", new TypedValue(SystemDataType.DATETIME, CastUtils.getTimestampValue(fromDateTime)));
        request.getDisplaySearchFields().getTypedFieldValues()
                .put("sch_finish_date", new TypedValue(SystemDataType.DATETIME, CastUtils.getTimestampValue(toDateTime)));
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request)
                .andWhere(timeFrameQuery)
                .bind("_f_start", CastUtils.getTimestampValue(fromDateTime))
                .bind("_f_end", CastUtils.getTimestampValue(toDateTime));

        // The fixed planner columns are followed by the display's system group-by fields.
        List<String> selectFields = Stream.of(displayDescription.getKeyField(),
            displayDescription.getDetailsDisplayIdField(),
            displayDescription.getTitleField(),
            displayDescription.getStartDateField(),
            displayDescription.getEndDateField(),
            displayDescription.getSeriesField(),
            displayDescription.getSeriesColorField(),
            displayDescription.getDayTypeField(),
            displayDescription.getCanEditDatesField(),
            displayDescription.getDescriptionField(),
            displayDescription.getCanEditItemField()).collect(Collectors.toList());

        selectFields.addAll(displayDescription.getSystemGroupByFields());

        query
            .select(selectFields);

        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);

        // Enrichment runs before the series records are added, so those records are not enriched.
        EnrichmentUtils.enrichSchedulePlannerData(recordList, displayDescription);
        // Series records follow the fetched rows, so whenever the query returned rows the first
        // record, read for the total below, is a fetched one.
        recordList.addAll(generateGroupEntityList(displayDescription, getGroupNames(displayDescription,
                entityDescription, request)));

        ListRecordResponse listRecordResponse = new ListRecordResponse(displayDescription);
        listRecordResponse.setRecordList(recordList, entityDescription);

        if (!CommonUtils.isEmpty(recordList)) {
            listRecordResponse.setTotal(recordList.get(0).getAsLong("_$_total_count"));
        }

        if (listRecordResponse.getTotal() == null) {
            log.warn("PERFORMANCE: Total Count Field _$_total_count is null or doesn't included in to sql query. ");
            // The fallback runs a separate count query and logs a performance warning.
            listRecordResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        }

        return listRecordResponse;
    }

    /**
     * Runs the base query selecting only the series field, grouped by the first column, without
     * ordering and with QueryType.DEFAULT instead of the display type, and returns the series
     * values as strings; the time-frame condition is not added here.
     */
    private List<String> getGroupNames(
            DisplayDescription displayDescription,
            EntityDescription entityDescription,
            DisplayDataRequest request) {

        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request)
            .select(displayDescription.getSeriesField())
            .groupBy("1");
        query.getQueryBuilder().setIgnoreOrderBy(true);
        query.getQueryBuilder().setQueryType(QueryType.DEFAULT);

        return query.getStringList();
    }

    /**
     * Builds one record per series name holding only the series field, e.g. names A and B give two
     * records {series: A} and {series: B}; an empty list of names gives an empty result.
     */
    private List<EntityDTO> generateGroupEntityList(
            DisplayDescription displayDescription,
            List<String> groupNames) {

        List<EntityDTO> groups = new ArrayList<>();
        if (CommonUtils.isEmpty(groupNames)) {
            return groups;
        }

        for (String groupName : groupNames) {
            EntityDTO group = new EntityDTO();
            group.set(displayDescription.getSeriesField(), groupName);
            groups.add(group);
        }

        return groups;
    }
}
