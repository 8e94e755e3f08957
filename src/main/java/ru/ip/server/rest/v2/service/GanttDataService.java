/*
 * Loads records for a Gantt view. The display's base query can be narrowed to rows linked to a set
 * of affected records, and the rows are enriched for Gantt rendering and wrapped in a list
 * response. The total comes from the _$_total_count column of the first row when the query
 * provides it, otherwise from a separate count query.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.security.AffectedRecord;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

public class GanttDataService implements ViewDataService
{
    private static final Log log = Log.getLogger(GanttDataService.class);

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request)
    {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        // Affected records are optional; without them the base query runs unchanged.
        if (!CommonUtils.isEmpty(request.getAffectedRecords())) {
            appendGanttAffectedRecordsQuery(query, displayDescription, entityDescription, request.getAffectedRecords());
        }

        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        // The same list goes to enrichment and then to the response, so whatever enrichment
        // changes in it is what the client receives.
        EnrichmentUtils.enrichGanttDataSetV2(recordList, displayDescription);

        ListRecordResponse listRecordResponse = new ListRecordResponse(displayDescription);
        listRecordResponse.setRecordList(recordList, entityDescription);
        // Reading the overall count from the first row's _$_total_count avoids a second query. An
        // empty list leaves the total unset here.
        if (!CommonUtils.isEmpty(recordList)){
            listRecordResponse.setTotal(recordList.get(0).getAsLong("_$_total_count"));
        }
        // A null total triggers a performance warning and the fallback count query.
        if (listRecordResponse.getTotal() == null) {
            log.warn("PERFORMANCE: Total Count Field _$_total_count is null or doesn't included in to sql query. ");
            listRecordResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        }
        return listRecordResponse;
    }

    /**
     * Groups affected records by entity type and adds one OR-joined filter to the query. For a
     * table-sourced entity only IDs of its own type are used: records (type 5, id 1), (type 5, id
     * 2) and (type 7, id 9) against type 5 give a key-field IN (1, 2) condition. For a
     * query-sourced entity each type gets its own part, pairing that type's displays with its
     * affected IDs.
     */
    private void appendGanttAffectedRecordsQuery(SimpleQuery query, DisplayDescription ganttDisplayDescription,
            EntityDescription entityDescription,
            List<AffectedRecord> affectedRecords) {

        if (CommonUtils.isEmpty(affectedRecords)) {
            return;
        }

        //собрать идентификаторы зависимых таблиц
        Map<Integer, List<Integer>> idsByEntityType =
                affectedRecords.stream().collect(
                        Collectors.groupingBy(AffectedRecord::getEntityTypeId, Collectors.mapping(AffectedRecord::getEntityId, Collectors.toList())));


        //отфильтровать записи по связанным таблицам и их идентификаторам
        List<String> queryParts = new ArrayList<>();
        if (entityDescription.isTableSourceType()) {
            List<Integer> entityIds =
                    idsByEntityType.entrySet().stream()
                            .filter(e -> CommonUtils.isSame(e.getKey(), entityDescription.getEntityTypeId()))
                            .flatMap(e -> e.getValue().stream())
                            .collect(Collectors.toList());
            queryParts.add(SQLUtils.in(entityDescription.getKeyEntityField(), entityIds));
        } else if (entityDescription.isQuerySourceType()) {

            //выбрать поле по которому можно отфильтровать
            String  detailsDisplayFieldName = CommonUtils.getOrThrowException(ganttDisplayDescription.getDetailsDisplayIdField(), "Для настроек отображения " + ganttDisplayDescription.getViewName() + " не задано поле с настройками отображения");
            EntityField detailsDisplayField = entityDescription.getEntityFieldOrThrowException(detailsDisplayFieldName);
            String entityIdField = ganttDisplayDescription.getKeyField();

            //для каждой пары: отображение - идентификатор собрать запрос
            for (Map.Entry<Integer, List<Integer>> idsByEntityTypeEntry : idsByEntityType.entrySet()) {
                // Selects the Display rows registered for this entity type.
                SimpleQuery baseQuery = QueryUtils.select()
                        .from("Display")
                        .where("entityTypeId=:_e_type_id")
                        .bind("_e_type_id", idsByEntityTypeEntry.getKey());

                List<? extends Object> displayIds = baseQuery.getIds();
                // The field's data type decides which display identifier is compared: view names
                // for STRING fields, numeric IDs for INTEGER fields, and the IDs fetched above for
                // any other type.
                if (detailsDisplayField.getSystemDataType() == SystemDataType.STRING) {
                    displayIds = baseQuery.getStringList("viewName");
                } else if (detailsDisplayField.getSystemDataType() == SystemDataType.INTEGER) {
                    displayIds = baseQuery.getIds();
                }

                // Each part reads detailsField IN (displays of the type) AND keyField IN (affected
                // IDs of the type). The parts are OR-joined, so a row matches when it is linked to
                // an affected record of any type.
                queryParts.add(
                    SQLUtils.in(detailsDisplayFieldName, detailsDisplayField.getSystemDataType(), displayIds) + " AND "
                    + SQLUtils.in(entityIdField, SystemDataType.INTEGER, idsByEntityTypeEntry.getValue())
                );
            }
        }

        // andWhere combines the condition with the existing filters, so it narrows the base query
        // rather than replacing it.
        query.andWhere(CommonUtils.join(queryParts, " OR "));
    }
}
