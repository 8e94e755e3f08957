/*
 * Returns the rows for a stacked bar chart display. The display must name five fields: series,
 * series colour, x value, y value and group number. The shared base query is built from the
 * display and the request, and its select list is narrowed to exactly those five columns. The
 * resulting records are converted for the client, and their count is used as the total.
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

public class StackedBarChartDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // Each required field is checked in turn, so only the first missing one is reported. The
        // ServerException names the field and the display id.
        if(CommonUtils.isEmpty(displayDescription.getSeriesField())) {
            throw new ServerException("Поле seriesField не задано для экрана " + displayDescription.getDisplayId());
        }
        if(CommonUtils.isEmpty(displayDescription.getXValueField())) {
            throw new ServerException("Поле xValueField не задано для экрана " + displayDescription.getDisplayId());
        }
        if(CommonUtils.isEmpty(displayDescription.getYValueField())) {
            throw new ServerException("Поле yValueField не задано для экрана " + displayDescription.getDisplayId());
        }
        if(CommonUtils.isEmpty(displayDescription.getGroupNumberField())) {
            throw new ServerException("Поле groupNumberField не задано для экрана " + displayDescription.getDisplayId());
        }
        if(CommonUtils.isEmpty(displayDescription.getSeriesColorField())) {
            throw new ServerException("Поле SeriesColorField не задано для экрана " + displayDescription.getDisplayId());
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        // The select list is replaced by these five fields in the order series, colour, x, y,
        // group.
        query.getQueryBuilder().setSelectFields(Arrays.asList(displayDescription.getSeriesField(), displayDescription.getSeriesColorField(),
                displayDescription.getXValueField(), displayDescription.getYValueField(), displayDescription.getGroupNumberField()));
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);
        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        // The total is the number of records actually fetched, with no separate count query. Any
        // paging the base query applies therefore caps the total too.
        listResponse.setTotal(CastUtils.getLongValue(CommonUtils.size(recordList)));
        return listResponse;
    }
}
