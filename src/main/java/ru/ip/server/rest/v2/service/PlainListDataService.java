/*
 * Supplies paged list data for list displays and is the base of the pivot table, progress bar and
 * progress card services. getData first fills in missing paging on the request from the display's
 * user settings, builds the shared base query, applies offset, limit, ordering and partitioning
 * from that paging, and fetches the rows. The rows then receive either a group placeholder, when
 * the client has collapsed all groups, or format metadata for complex fields, before being
 * converted for the client together with a separate count and the active filter's display values.
 * getDataSelectFields assembles the column list for a request.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.meta.ListFilterMetadata;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.GroupState;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.request.PagingGroups;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ApiV2ResponseFactory;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;

public class PlainListDataService implements ViewDataService {

    /**
     * Fields appended to every non-empty select list, but only those the entity actually has.
     */
    private static final List<String> DEFAULT_SYSTEM_FIELDS = Stream.of(FieldNameConstants.SHORT_NAME,
            FieldNameConstants.IS_ACTIVE).collect(Collectors.toList());

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {

        // Runs before the base query is built, so the request already carries paging, including
        // default order and partition, when prepareBaseQuery receives it.
        enrichDisplayDataRequest(request, displayDescription);

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);

        Paging paging = Optional.ofNullable(request.getPaging())
                .orElse(getDefaultPagingByDisplayDescription(displayDescription,
                        Optional.ofNullable(request.getDefaultListSize()).orElse(Constants.DEFAULT_LIST_PAGING_SIZE)));

        // Start row, row count, order, partition fields and partition aggregates all come from
        // this one paging object.
        setListPagingParameters(query, paging);

        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        ListRecordResponse listResponse = ApiV2ResponseFactory.createCommonBasedResponse(ListRecordResponse.class, displayDescription, request);

        // The request's paging is non-null here after enrichment; a COLLAPSED_ALL grouping state
        // gets the placeholder and skips the complex-field format metadata.
        if (isCollapsedAllState(request.getPaging())) {
            EnrichmentUtils.addGroupPlaceholder(recordList);
        } else {
            EnrichmentUtils.addComplexFieldFormatMetadataV2(entityDescription, recordList);
        }

        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        // The total comes from the query's count, not the page size; the expanded total mirrors it
        // and the group total is fixed at zero.
        listResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        listResponse.setTotalExpanded(listResponse.getTotal());
        listResponse.setTotalGroups(0L);
        listResponse.setFilters(buildListFilterMetadata(displayDescription, entityDescription, request));

        return listResponse;
    }

    /**
     * Explicit request fields take precedence over the user's display fields; if both are empty an
     * empty list is returned at once, with none of the extra fields. Otherwise it appends, in
     * order, the entity key field, the display key field, present system fields, order-by fields,
     * group-by fields, required fields for updatable displays and matching style fields. Names are
     * appended without removing duplicates, so one field can appear several times, e.g. a key
     * field that is also a display field.
     */
    @Override
    public List<String> getDataSelectFields(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        List<String> selectFields;

        if (!CommonUtils.isEmpty(request.getSelectFields())) {
            // Copies are made so the appends below leave the request's and the description's lists
            // unchanged.
            selectFields = new ArrayList<>(request.getSelectFields());
        } else {
            selectFields = new ArrayList<>(displayDescription.getUserSettingsDisplayFields());
        }

        if (CommonUtils.isEmpty(selectFields)) {
            return selectFields;
        }

        selectFields.add(entityDescription.getKeyFieldName());
        selectFields.add(displayDescription.getKeyField());

        // Добавляем системные поля по умолчанию, если они имеются в сущности:

        List<String> defaultSystemFields = DEFAULT_SYSTEM_FIELDS.stream()
                .filter(entityDescription::hasField)
                .collect(Collectors.toList());
        if (!CommonUtils.isEmpty(defaultSystemFields)) {
            selectFields.addAll(defaultSystemFields);
        }

        // Добавляем поля сортировки:

        List<String> orderByFields = Optional.ofNullable(request.getPaging())
                .map(Paging::getOrderBy)
                .orElse(new ArrayList<>())
                .stream()
                .map(PagingOrder::getFieldName)
                .collect(Collectors.toList());

        if (!CommonUtils.isEmpty(orderByFields)) {
            selectFields.addAll(orderByFields);
        }

        List<String> groupByFields = Optional.ofNullable(request.getPaging())
                .map(Paging::getPartitionBy)
                .orElse(new ArrayList<>());

        // Group-by fields come from the request's partition fields when present and non-empty,
        // otherwise from the user's saved group-by settings.
        if (CommonUtils.isEmpty(groupByFields)) {
            groupByFields = displayDescription.getUserSettingsGroupByFields();
        }

        if (!CommonUtils.isEmpty(groupByFields)) {
            selectFields.addAll(groupByFields);
        }

        // Every required entity field is added only when the display allows updates.
        if (displayDescription.getCanUpdate()) {
            List<String> mandatoryFields = entityDescription.getFieldList().values()
                    .stream()
                    .filter(EntityField::isRequired)
                    .map(EntityField::getFieldName)
                    .collect(Collectors.toList());

            if (!CommonUtils.isEmpty(mandatoryFields)) {
                selectFields.addAll(mandatoryFields);
            }
        }

        // добавляем поля стилей которые связаны с полями из selectFields
        selectFields.addAll(getStyleFieldNames(entityDescription, selectFields));

        return selectFields;
    }

    /**
     * For each selected field and each of the suffixes _color and _style, adds the suffixed name
     * if the entity has such a field and it is not already selected; e.g. with selected [status]
     * and an entity field status_color, the result is [status_color]. The check is only against
     * the input list, so a field selected twice yields its style field twice.
     */
    List<String> getStyleFieldNames(EntityDescription entityDescription, List<String> selectFields) {
        List<String> styleFieldSuffixList = Arrays.asList("_color", "_style");
        List<String> styleFieldNames = new ArrayList<>();
        selectFields.forEach(fieldName -> {
            styleFieldSuffixList.forEach(suffix -> {
                String styleFieldName = fieldName + suffix;
                if (Boolean.FALSE.equals(selectFields.contains(styleFieldName)) && entityDescription.hasField(styleFieldName)) {
                    styleFieldNames.add(styleFieldName);
                }
            });
        });
        return styleFieldNames;
    }

    /**
     * Takes the query filter for the request and, when there is one, collects the values it refers
     * to per field and joins each value with its display text into one string via
     * PresentationUtils.appendDisplayValue; without a filter the metadata holds no filter and no
     * display values.
     */
    ListFilterMetadata buildListFilterMetadata(DisplayDescription displayDescription, EntityDescription entityDescription, DisplayDataRequest request) {
        ListFilterMetadata listFilterMetadata = new ListFilterMetadata();
        listFilterMetadata.setFilter(getQueryFilter(request, displayDescription, entityDescription));

        if (listFilterMetadata.getFilter() != null) {

            Map<String, Map<String, String>> displayValues = PresentationUtils.getFieldDisplayMap(entityDescription, listFilterMetadata.getFilter().extractFieldValues());
            Map<String, List<String>> fieldDisplayValuesMap = new HashMap<>();

            displayValues.forEach((fieldName, vMap) ->
                    fieldDisplayValuesMap.put(fieldName,
                            vMap.entrySet().stream()
                                    .map(e -> PresentationUtils.appendDisplayValue(e.getKey(), e.getValue()))
                                    .collect(Collectors.toList())
                    ));

            listFilterMetadata.setDisplayValues(fieldDisplayValuesMap);
        }

        return listFilterMetadata;
    }

    void setListPagingParameters(SimpleQuery query, Paging paging) {
        query.limitWithOffset(paging.getStartRow(), paging.getCount());
        query.orderByFields(QueryBuilderHelper.getOrderByMap(paging.getOrderBy()));
        query.partitionBy(paging.getPartitionBy());
        query.partitionByAggregate(paging.getPartitionByAggregates());
    }

    boolean hasPagingGroups(Paging paging) {
        return paging != null && !CommonUtils.isEmpty(paging.getGrouping());
    }

    /**
     * Null-safe: a missing paging, grouping or state all count as not collapsed.
     */
    boolean isCollapsedAllState(Paging paging) {
        return GroupState.COLLAPSED_ALL.equals(Optional.ofNullable(paging).map(Paging::getGrouping).map(PagingGroups::getState).orElse(null));
    }

    /**
     * Обогащает запрос клиента значением paging, если оно не определено.
     * В этом случае настройки извлекаются из параметра DisplayDescription и
     * применяются Paging к запросу.
     *
     * @param request           DisplayDataRequest
     * @param displayDescription DisplayDescription
     */
    void enrichDisplayDataRequest(DisplayDataRequest request, DisplayDescription displayDescription) {
        // A request without paging gets the display's defaults, with the client's default list
        // size, or the global default, used when the display sets no row count.
        if (request.getPaging() == null) {
            request.setPaging(getDefaultPagingByDisplayDescription(displayDescription,
                    Optional.ofNullable(request.getDefaultListSize()).orElse(Constants.DEFAULT_LIST_PAGING_SIZE)));
        }
        // The default paging above already copes with a null description, so only the partition
        // step below needs this guard.
        if (displayDescription == null) {
            return;
        }
        Paging paging = request.getPaging();

        // Client paging with no partition fields gets the display's group-by fields and
        // aggregations; for defaulted paging this repeats what was already set.
        setDefaultPagingPartition(paging, displayDescription);
    }

    /**
     * Page size is the display's custom row count, else the given default; e.g. a custom count of
     * 50 gives start row 0 and count 50. Order comes from the user's saved order-by fields, and a
     * null description yields plain paging with no order or partition.
     */
    Paging getDefaultPagingByDisplayDescription(DisplayDescription displayDescription, Integer defaultListSize) {
        Integer listSize = Optional.ofNullable(displayDescription).map(DisplayDescription::getListCustomRowsNumber).orElse(defaultListSize);
        Paging paging = new Paging(0, listSize);

        if (displayDescription != null) {
            Optional.ofNullable(displayDescription.getUserSettingsOrderByFields())
                    .ifPresent(orderFields ->
                            paging.setOrderBy(orderFields.stream()
                                    .map(PagingOrder::of)
                                    .collect(Collectors.toList())));

            setDefaultPagingPartition(paging, displayDescription);
        }

        return paging;
    }

    /**
     * Defaults are applied only when partition fields are null, so a client list, even an empty
     * one, is kept along with its aggregates.
     */
    private void setDefaultPagingPartition(Paging paging, DisplayDescription displayDescription) {
        if (displayDescription == null) {
            return;
        }

        if (paging.getPartitionBy() == null) {
            paging.setPartitionBy(displayDescription.getUserSettingsGroupByFields());
            paging.setPartitionByAggregates(displayDescription.getFieldAggregations());
        }
    }
}
