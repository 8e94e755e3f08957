/*
 * Returns one record's fields for a gauge chart. A query over the display's entity is given the
 * request's display search fields and the entity's restriction, and its single record becomes the
 * object contents.
 */
package ru.ip.server.rest.v2.service;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.utils.QueryUtils;

public class GaugeChartDataService implements ViewDataService
{
    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request)
    {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        // Builds the query straight from the entity instead of through prepareBaseQuery, unlike
        // the list and chart services.
        SimpleQuery query = QueryUtils.select().from(entityDescription);
        query.setDisplayData(request.getDisplaySearchFields());
        // The restriction is appended before getRecord, so the value is read only from rows the
        // restriction admits.
        appendRestrictionQueryOrThrowException(entityDescription, query);
        EntityDTO entityDTO = query.getRecord();
        SingleObjectResponse singleObjectResponse = new SingleObjectResponse(displayDescription);
        singleObjectResponse.setContents(entityDTO.getFieldList());
        return singleObjectResponse;
    }
}
