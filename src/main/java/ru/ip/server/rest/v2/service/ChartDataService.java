/*
 * Turns a display's filtered records into grouped chart points. The base query from
 * prepareBaseQuery is wrapped as a subquery, grouped by the configured field and reduced with the
 * configured aggregate function. Each row carries the group label in group_name and the aggregate
 * in group_value, and the rows become the response contents. Donut charts also get a caption built
 * from the sum of all group values.
 */
package ru.ip.server.rest.v2.service;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TextUtils;

public class ChartDataService implements ViewDataService
{
    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request)
    {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        String tableAlias = "__filtered_query";
        String groupNameAlias = "group_name";
        String groupValueAlias = "group_value";
        StringBuilder sqlSB = new StringBuilder();
        // With group field status, function count and argument field id, this builds "select
        // __filtered_query.status group_name, count(__filtered_query.id) group_value". The FROM
        // clause below gives the subquery the same alias, so these references resolve.
        sqlSB.append("select ").append(tableAlias).append(".").append(displayDescription.getGroupByField()).append(" ").append(groupNameAlias).append(", ")
                .append(displayDescription.getAggregateFunction()).append("(").append(tableAlias).append(".").append(displayDescription.getAggregateFunctionArgumentField()).append(") ").append(groupValueAlias);
        if (displayDescription.getViewType() != ViewType.BAR_CHART) {
            sqlSB.append(" from (").append(query.getQuery(QueryType.DEFAULT_DISPLAY)).append(") ").append(tableAlias)
                    .append(" ").append("\n GROUP BY ").append(" ").append(tableAlias).append(".").append(displayDescription.getGroupByField());
        } else {
            // Only bar charts get an ORDER BY on the group field, which returns their bars in
            // group order; other chart types keep whatever order the database returns after
            // grouping.
            sqlSB.append(" from (").append(query.getQuery(QueryType.DEFAULT_DISPLAY)).append(") ").append(tableAlias)
                    .append(" ").append("\n GROUP BY ").append(" ").append(tableAlias).append(".").append(displayDescription.getGroupByField())
                    .append("\n ORDER BY ").append(" ").append(tableAlias).append(".").append(displayDescription.getGroupByField());
        }

        List<EntityDTO> recordList = QueryUtils.selectSql(sqlSB.toString()).getRecordList();
        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);
        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        // Total is the number of groups returned, not the number of underlying records.
        listResponse.setTotal(CastUtils.getLongValue(CommonUtils.size(recordList)));

        if (ViewType.DONUT_CHART.equals(displayDescription.getViewType())) {
            String descriptionField = displayDescription.getDescriptionField();
            // Null group values count as zero, and the double sum is truncated to an int, so
            // values 2.5 and 3.7 give 6.
            Integer sum = (int) recordList.stream().map(x -> CommonUtils.nullSub(x.getAsDouble(groupValueAlias), 0d)).mapToDouble(x -> x).sum();
            // With declination on, TextUtils.getPluralForm inflects the noun in descriptionField
            // to agree with the sum. Otherwise the noun is appended as given, or left out when
            // null, leaving just the number.
            if (descriptionField != null && displayDescription.isUseDeclination()) {
                String l10nDecl = TextUtils.getPluralForm(sum, descriptionField);
                listResponse.setDescription(sum + " " + l10nDecl);
            } else {
                listResponse.setDescription(sum + (descriptionField == null ? "" : " " + descriptionField));
            }
        }

        return listResponse;
    }
}
