/*
 * Serves rows for a multi-series plot display. It first requires six field settings on the display
 * description (series, X value, Y value, group number, graph type and Y axis) and throws a
 * ServerException naming the display when any of them is empty. It then builds the shared base
 * query for the display's entity, replaces its select list with the plot fields and returns every
 * fetched row in a ListRecordResponse.
 */
package ru.ip.server.rest.v2.service;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class MultiPlotDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {

        if (CommonUtils.isEmpty(displayDescription.getSeriesField()))
            throw new ServerException("Поле seriesField не задано для экрана " + displayDescription.getDisplayId());

        if (CommonUtils.isEmpty(displayDescription.getXValueField()))
            throw new ServerException("Поле xValueField не задано для экрана " + displayDescription.getDisplayId());

        if (CommonUtils.isEmpty(displayDescription.getYValueField()))
            throw new ServerException("Поле yValueField не задано для экрана " + displayDescription.getDisplayId());

        if (CommonUtils.isEmpty(displayDescription.getGroupNumberField()))
            throw new ServerException("Поле groupNumberField не задано для экрана " + displayDescription.getDisplayId());

        if (CommonUtils.isEmpty(displayDescription.getGraphTypeField()))
            throw new ServerException("Поле GraphTypeField не задано для экрана " + displayDescription.getDisplayId());

        if (CommonUtils.isEmpty(displayDescription.getYAxisField()))
            throw new ServerException("Поле YAxisField не задано для экрана " + displayDescription.getDisplayId());

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);

        // The select list is overwritten rather than extended, so only these seven columns are
        // read; the series colour field is the one entry not checked above and goes in as it
        // stands.
        query.getQueryBuilder().setSelectFields(Arrays.asList(displayDescription.getSeriesField(),
                displayDescription.getXValueField(),
                displayDescription.getYValueField(),
                displayDescription.getGroupNumberField(),
                displayDescription.getGraphTypeField(),
                displayDescription.getYAxisField(),
                displayDescription.getSeriesColorField()));

        // No limit or offset is set in this method, so the fetch is not paged here.
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);

        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);

        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        // The total is the number of rows actually fetched rather than a separate count query,
        // e.g. 120 plotted points give a total of 120.
        listResponse.setTotal(CastUtils.getLongValue(CommonUtils.size(recordList)));

        return listResponse;
    }
}
