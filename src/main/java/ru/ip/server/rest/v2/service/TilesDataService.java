/*
 * Returns the records for a tiles display, together with a total record count. The total is read
 * from the _$_total_count column of the first returned row. If that gives nothing, a separate
 * count query is run instead and a performance warning is logged.
 */
package ru.ip.server.rest.v2.service;

import java.util.List;

import ru.ip.server.cache.CacheManager;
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

public class TilesDataService implements ViewDataService {

    private static final Log log = Log.getLogger(TilesDataService.class);

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        ListRecordResponse listRecordResponse = new ListRecordResponse(displayDescription);
        listRecordResponse.setRecordList(recordList, entityDescription);

        // With an empty result there is no row to read the count column from, so the total stays
        // unset here and the fallback below decides it.
        if (!CommonUtils.isEmpty(recordList)) {
            listRecordResponse.setTotal(recordList.get(0).getAsLong("_$_total_count"));
        }

        // Reaching here means the list was empty or the first row had no _$_total_count value. A
        // second round trip through query.getCount() supplies the total.
        if (listRecordResponse.getTotal() == null) {
            log.warn("PERFORMANCE: Total Count Field _$_total_count is null or doesn't included in to sql query. ");
            listRecordResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        }

        return listRecordResponse;
    }

}
