/*
 * Builds grouped list responses for a display, and hands any request whose grouping state is
 * EXPANDED_ALL to the plain list service. getData first adds a default grouping to the request. It
 * then builds a base query and narrows it with group filters; in the COLLAPSED_ALL state it
 * instead wraps that query in a per-group count query. After reading the rows it adds placeholder
 * rows for collapsed groups, totals and custom group orders. Group filters come from each
 * PagingGroup's path (values of outer partition fields) and its values (group field values), with
 * bindings named by group position and field. Some steps change the request's Paging, such as the
 * default grouping and the show-count flags, and later steps read those changes, so the order of
 * calls in getData matters.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.OrderStatementFactory;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.GroupState;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.request.PagingGroup;
import ru.ip.server.rest.v2.request.PagingGroups;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ApiV2ResponseFactory;
import ru.ip.server.rest.v2.response.GroupsCustomOrder;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Keeps no fields of its own: every method works only on its arguments, the request objects it
 * changes and the helpers inherited from PlainListDataService.
 */
public class EnhancedListDataService extends PlainListDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // Must run first because it fills in a grouping when the request has none, and the state
        // lookup below and all later grouping steps read that grouping.
        enrichDisplayDataRequest(request, displayDescription);
        // A missing grouping counts as EXPANDED_ALL, which the check below sends unchanged to the
        // plain list path.
        GroupState groupState = Optional.ofNullable(request.getPaging().getGrouping())
                                .map(PagingGroups::getState).orElse(GroupState.EXPANDED_ALL);

        if (GroupState.EXPANDED_ALL.equals(groupState)) {
            return super.getData(displayDescription, request);
        }

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        // A default paging is built only when the request carries none; its size falls back to
        // Constants.DEFAULT_LIST_PAGING_SIZE when the request gives no default list size.
        Paging paging = Optional.ofNullable(request.getPaging()).orElse(getDefaultPagingByDisplayDescription(displayDescription,
                Optional.ofNullable(request.getDefaultListSize()).orElse(Constants.DEFAULT_LIST_PAGING_SIZE)));
        setListPagingParameters(query, paging);
        // Adds ordering, partitioning and the group filters to query; in COLLAPSED_ALL it also
        // replaces the query's SQL with the group count query built from it, so the rows read next
        // come from that wrapping query.
        setPagingGroupDataQuery(query, entityDescription, paging);

        ListRecordResponse listResponse = ApiV2ResponseFactory.createCommonBasedResponse(ListRecordResponse.class,
                displayDescription, request);

        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);

        if (isCollapsedAllState(request.getPaging())) {
            EnrichmentUtils.addGroupPlaceholder(recordList);
        } else {
            EnrichmentUtils.addComplexFieldFormatMetadataV2(entityDescription, recordList);
        }

        // In COLLAPSED state the placeholder rows for collapsed groups are appended after the page
        // rows. Show-count flags are recalculated from the first page row beforehand because
        // getCollapsedGroupsCount only builds rows for groups whose show count is set.
        if (GroupState.COLLAPSED.equals(groupState)) {
            if (CommonUtils.size(recordList) > 0) {
                recalculatePagingGroupShowCount(request.getPaging(), recordList.get(0));
            }
            recordList.addAll(getCollapsedGroupsCount(displayDescription, entityDescription, request));
        }

        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));

        // A fresh base query without the group filters added to query, so the total covers every
        // record of the display whichever groups are collapsed.
        SimpleQuery countQuery = prepareBaseQuery(displayDescription, entityDescription, request);
        listResponse.setTotal(CastUtils.getLongValue(countQuery.getCount()));

        // COLLAPSED_ALL reports a group count and zero expanded rows; EXPANDED reports the group
        // count and the count of the filtered query; the remaining states report the filtered
        // count and zero groups.
        if (GroupState.COLLAPSED_ALL.equals(groupState)) {
            listResponse.setTotalGroups(getGroupsCount(displayDescription, entityDescription, request));
            listResponse.setTotalExpanded(0L);
        } else if (GroupState.EXPANDED.equals(groupState)) {
            listResponse.setGroupCustomOrders(getCustomOrderSettings(displayDescription, entityDescription, request, recordList));
            listResponse.setTotalGroups(getGroupsCount(displayDescription, entityDescription, request));
            listResponse.setTotalExpanded(CastUtils.getLongValue(query.getCount()));
        } else {
            if (GroupState.COLLAPSED.equals(groupState)) {
                // For COLLAPSED, custom orders are computed for every partition field, not only
                // for groups with a list grouping configured on the display.
                listResponse.setGroupCustomOrders(getAllCustomOrderSettings(displayDescription, entityDescription, request, recordList));
            } else {
                listResponse.setGroupCustomOrders(getCustomOrderSettings(displayDescription, entityDescription, request, recordList));
            }
            listResponse.setTotalExpanded(CastUtils.getLongValue(query.getCount()));
            listResponse.setTotalGroups(0L);
        }
        listResponse.setFilters(buildListFilterMetadata(displayDescription, entityDescription, request));
        return listResponse;
    }

    /**
     * Joins one condition per path entry with " and "; each binding is named after the prefix plus
     * the path field. For example, prefix _page_group_0_city with path {region: "North"} gives a
     * condition bound to _page_group_0_city_region. A path key that is not an entity field throws
     * from getEntityFieldOrThrowException, and entries follow the map's own iteration order.
     */
    private QueryWherePart getPagingGroupPathQuery(EntityDescription entityDescription,
            Map<String, Object> groupPath, String bindingPrefix) {
        List<String> queryParts = new ArrayList<>();
        Map<String, Object> bindings = new HashMap<>();
        groupPath.forEach((f, v) -> {
            EntityField pathEntityField = entityDescription.getEntityFieldOrThrowException(f);
            QueryWherePart queryWherePart = getPagingGroupPathEntryQuery(pathEntityField, v, bindingPrefix);
            queryParts.add(queryWherePart.getWhereQuery());
            bindings.putAll(queryWherePart.getBindings());

        });
        return new QueryWherePart(CommonUtils.join(queryParts, " and "), bindings);
    }

    /**
     * An empty value gives an "is null" test with no binding. Otherwise DATETIME fields are
     * compared through QueryBuilderHelper.truncDateTime(field, 0) rather than the raw column, and
     * the value is converted by toTypedBindingValue for the field's system data type.
     */
    private QueryWherePart getPagingGroupPathEntryQuery(EntityField pathEntityField, Object pathValue,
            String bindingPrefix) {
        String pathBindingName = bindingPrefix+"_"+pathEntityField.getFieldName();
        String whereQuery;
        Map<String, Object> bindings = new HashMap<>();
        if (!CommonUtils.isEmpty(pathValue)) {
            if (SystemDataType.DATETIME.equals(pathEntityField.getSystemDataType())) {
                whereQuery = QueryBuilderHelper.truncDateTime(pathEntityField, 0)+"=:"+pathBindingName;
            } else {
                whereQuery = pathEntityField.getFieldName()+"=:"+pathBindingName;
            }
            bindings.put(pathBindingName, CastUtils.toTypedBindingValue(pathValue, pathEntityField.getSystemDataType()));
        } else {
            whereQuery = pathEntityField.getFieldName()+" is null";
        }

        return new QueryWherePart(whereQuery, bindings);
    }

    /**
     * Binds all values as one array under bindingPrefix. A non-empty list holding no null and no
     * "" gives an in-list plus an "is not NULL" test; booleans go through coalesceBoolean with no
     * not-null test. Otherwise empty values are dropped: if none remain the result is "is NULL",
     * else "(f is NULL or f in (...))". For example, values [null, 5] on field qty give "(qty is
     * NULL or qty in (:p))" with p bound to [5].
     */
    private QueryWherePart getPagingGroupValuesQuery(EntityField entityField, List<Object> values, String bindingPrefix) {
        List<String> queryParts = new ArrayList<>();
        Map<String, Object> bindings = new HashMap<>();
        if (!CommonUtils.isEmpty(values) && !values.contains("") && !values.contains(null)) {
            if (SystemDataType.DATETIME.equals(entityField.getSystemDataType())) {
                queryParts.add(QueryBuilderHelper.truncDateTime(entityField)+" in (:"+bindingPrefix+") and "+
                        entityField.getFieldName()+" is not NULL");
            } else if (SystemDataType.BOOLEAN.equals(entityField.getSystemDataType())) {
                queryParts.add(QueryBuilderHelper.coalesceBoolean(entityField.getFieldName())+" in (:"+bindingPrefix+")");
            } else {
                queryParts.add(entityField.getFieldName()+" in (:"+bindingPrefix+") and "+entityField.getFieldName()+
                        " is not NULL");
            }
            bindings.put(bindingPrefix, CastUtils.toTypedBingingArray(values, entityField.getSystemDataType()));
        } else {
            // A null list is treated as empty here, so it ends in the plain "is NULL" test.
            List<Object> filteredValues = values == null ? Collections.<Object>emptyList()
                    : values.stream().filter(val -> !CommonUtils.isEmpty(val)).collect(Collectors.toList());
            if (CommonUtils.isEmpty(filteredValues)) {
                queryParts.add(entityField.getFieldName()+" is NULL");
            } else {
                if (SystemDataType.DATETIME.equals(entityField.getSystemDataType())) {
                    queryParts.add("("+entityField.getFieldName()+" is NULL or "+QueryBuilderHelper.truncDateTime(entityField, 0)+
                            " in (:"+bindingPrefix+"))");
                } else {
                    queryParts.add("("+entityField.getFieldName()+" is NULL or "+entityField.getFieldName()+" in (:"+bindingPrefix+"))");
                }
                bindings.put(bindingPrefix, CastUtils.toTypedBingingArray(filteredValues, entityField.getSystemDataType()));
            }
        }
        return new QueryWherePart(CommonUtils.join(queryParts, " and "), bindings);
    }

    /**
     * Returns null for EXPANDED_ALL. For each group the path part is added whenever a path is
     * present, and the values part only in COLLAPSED and EXPANDED; the two parts are and-joined.
     * COLLAPSED wraps each group in not(...) and and-joins the groups, so a row is hidden if it
     * falls into any collapsed group. EXPANDED or-joins the groups, so a row is kept if it falls
     * into any listed group. For example, collapsed groups A and B give "not (A) and not (B)".
     */
    private QueryWherePart generatePagingGroupWherePart(EntityDescription entityDescription, PagingGroups pagingGroups) {
        GroupState groupState = pagingGroups.getState();
        if (GroupState.EXPANDED_ALL.equals(groupState)) {
            return null;
        }
        Map<String, Object> bindings = new HashMap<>();

        List<String> allParts = new ArrayList<>();
        int groupNumber = 0;
        for (PagingGroup pagingGroup : pagingGroups.getGroups()) {
            List<String> queryParts = new ArrayList<>();
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(pagingGroup.getFieldName());
            // Throws ValidationException for an array, virtual or TEXT field before any condition
            // is built for it.
            validateCollapsedEntityField(entityField);
            // The group index in the name keeps bindings of two groups on the same field from
            // overwriting each other in the shared bindings map.
            String bindingName = "_page_group_"+groupNumber+"_"+entityField.getFieldName();
            if (pagingGroup.getPath() != null) {
                QueryWherePart pathQueryPart = getPagingGroupPathQuery(entityDescription, pagingGroup.getPath(), bindingName);
                queryParts.add(pathQueryPart.getWhereQuery());
                bindings.putAll(pathQueryPart.getBindings());
            }
            if (Arrays.asList(GroupState.COLLAPSED, GroupState.EXPANDED).contains(groupState)) {
                    QueryWherePart valuesQueryPart = getPagingGroupValuesQuery(entityField, pagingGroup.getValues(), bindingName);
                    queryParts.add(valuesQueryPart.getWhereQuery());
                    bindings.putAll(valuesQueryPart.getBindings());
            }
            // A group with neither a path nor a values part, as in COLLAPSED_ALL without a path,
            // adds no condition at all instead of an empty one.
            if (!CommonUtils.isEmpty(queryParts)) {
                String groupQuery = CommonUtils.join(queryParts, " and ");
                if (GroupState.COLLAPSED.equals(groupState)) {
                    groupQuery = "not ("+groupQuery+")";
                }
                allParts.add(groupQuery);
            }
            groupNumber++;
        }
        final String allPartsJoiner = Arrays.asList(GroupState.COLLAPSED, GroupState.COLLAPSED_ALL).contains(groupState)
                ? " and " : " or ";
        return new QueryWherePart(CommonUtils.join(allParts, allPartsJoiner), bindings);
    }

    /**
     * Ordering and partition settings are applied in every state before the early returns. After
     * that, COLLAPSED_ALL rebuilds the query around a group count, while COLLAPSED and EXPANDED
     * only add the group filter.
     */
    void setPagingGroupDataQuery(SimpleQuery query, EntityDescription entityDescription, Paging paging) {
        // A null aggregate list becomes empty so the partition call and the alias loop below work
        // on a list.
        final List<DisplayFieldAggregation> displayFieldAggregations =
                Optional.ofNullable(paging.getPartitionByAggregates()).orElse(new ArrayList<>());

        query.orderByFields(QueryBuilderHelper.getOrderByMap(paging.getOrderBy()));
        query.partitionBy(paging.getPartitionBy());
        query.partitionByAggregate(displayFieldAggregations);

        if (!hasPagingGroups(paging)) {
            return;
        }
        PagingGroups pagingGroups = paging.getGrouping();
        if (GroupState.EXPANDED_ALL.equals(pagingGroups.getState())) {
            return;
        } else if (GroupState.COLLAPSED_ALL.equals(pagingGroups.getState())) {
            // Only the first group is used here. The query is cut down to the group field and
            // filtered by the group path, then rendered to SQL, and generateGroupCountQuery wraps
            // that SQL to select listSelectFields plus a group size alias.
            List<String> listSelectFields = new ArrayList<>();
            PagingGroup pagingGroup = pagingGroups.getGroups().get(0);
            List<String> orderedPathFields = getOrderedPagingGroupPathFields(pagingGroup, paging.getPartitionBy());
            EntityField groupEntityField = entityDescription.getEntityFieldOrThrowException(pagingGroup.getFieldName());
            boolean isLookupFieldWithDiffDisplayValue =
                    QueryBuilderHelper.isLookupEntityFieldWithDifferentDisplayValue(groupEntityField);
            // For a lookup field whose display value differs from its stored value, the builder
            // emits both values, and the display value alias is also selected by the outer query.
            if (isLookupFieldWithDiffDisplayValue) {
                query.getQueryBuilder().setAddStoredValues(true);
                query.getQueryBuilder().setAddDisplayValues(true);
                String orderByFieldAlias =
                        QueryBuilderHelper.getDisplayValueFieldAlias(groupEntityField);
                listSelectFields.add(orderByFieldAlias);
            }
            query.select(Collections.singletonList(groupEntityField.getFieldName()));
            query.andWhere(generatePagingGroupWherePart(entityDescription, pagingGroups));
            // The inner SQL, its partition aliases and its bindings are captured before selectSql
            // replaces the query, so they can be embedded and bound again below.
            final String sqlQuery = query.getQuery(QueryType.DEFAULT_DISPLAY);
            Map<String, String> partitionAliasMap = query.getQueryBuilder().getPartitionAliasMap();
            Map<String, Object> bindingMap = query.getQueryBuilder().getBindingMap();
            listSelectFields.add(groupEntityField.getFieldName());
            final List<String> subsFields = new ArrayList<>(orderedPathFields);
            subsFields.add(pagingGroup.getFieldName());
            // Example: ordered path fields [region] with group field city give "region$city"; only
            // partition aliases equal to this, ignoring case, get aggregate aliases.
            final String targetPartitionAlias = CommonUtils.join(subsFields, "$");
            Map<String, String> addlPartitionAliasMap = new HashMap<>();
            displayFieldAggregations.stream().map(QueryBuilderHelper::getPagingGroupAggregationAliasName)
                    .collect(Collectors.toList()).forEach(aliasPrefix -> {
                        partitionAliasMap.forEach((aliasSuffix, partitionedAlias) -> {
                            if (partitionedAlias.equalsIgnoreCase(targetPartitionAlias)) {
                                // Example: alias prefix P and alias suffix S give "P$$S",
                                // registered in the additional map.
                                String partitionJoinedFieldName = aliasPrefix+"$$"+aliasSuffix;
                                QueryBuilderHelper.registerPartitionAlias(addlPartitionAliasMap, partitionJoinedFieldName);
                            }
                        });
                        // With no path the group is at the top level, so the plain aggregation
                        // alias is also selected.
                        if (CommonUtils.isEmpty(orderedPathFields)) {
                            listSelectFields.add(aliasPrefix);
                        }
            });
            // The extra aliases and the group size alias join the captured map, which is set back
            // on the builder once the new SQL is in place.
            partitionAliasMap.putAll(addlPartitionAliasMap);
            listSelectFields.addAll(addlPartitionAliasMap.keySet());
            final String groupSizeAlias = QueryBuilderHelper.registerPartitionAlias(
                    partitionAliasMap, generatePagingGroupSizeAliasName(pagingGroup, paging.getPartitionBy()));
            // bind(bindingMap) supplies the filter bindings that the embedded inner SQL refers to.
            query.selectSql(QueryBuilderHelper.generateGroupCountQuery(listSelectFields, groupSizeAlias, sqlQuery))
                    .bind(bindingMap);
            query.getQueryBuilder().setPartitionAliasMap(partitionAliasMap);
            return;
        } else {
            // COLLAPSED and EXPANDED keep the normal query shape and only add the group filter.
            query.andWhere(generatePagingGroupWherePart(entityDescription, pagingGroups));
        }
    }

    /**
     * Keeps partitionBy order, not the path map's order, so names built from these fields follow
     * the partition nesting. For example, partitionBy [region, city, street] with path keys {city,
     * region} gives [region, city]. The result is an empty list when either input is empty.
     */
    private List<String> getOrderedPagingGroupPathFields(PagingGroup pagingGroup, List<String> partitionByFields) {
        List<String> orderedFields = new ArrayList<>();
        if (CommonUtils.isEmpty(partitionByFields) || MapUtils.isEmpty(pagingGroup.getPath())) {
            return orderedFields;
        }
        return partitionByFields
                .stream()
                .filter(fieldName -> pagingGroup.getPath().containsKey(fieldName))
                .collect(Collectors.toList());
    }

    /**
     * Counts distinct values of the first partitionBy field over the base query; the caller must
     * supply a non-empty partitionBy. The inner query selects only that field with ordering and
     * partition fields dropped, and it is wrapped in a group by and count(*). Under group by all
     * null values form one group, so they count once.
     */
    private Long getGroupsCount(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request) {
        EntityField groupFirstField = entityDescription.getEntityField(request.getPaging().getPartitionBy().get(0));
        SimpleQuery countQuery = prepareBaseQuery(displayDescription, entityDescription, request);
        countQuery.select(Collections.singletonList(groupFirstField.getFieldName()));
        countQuery.setIgnoreOrderBy(true);
        countQuery.getQueryBuilder().setSkipPartitionFields(true);
        final String plainQuery = countQuery.getQuery();
        final String countSqlQuery = "select count(*) from (\nselect "+groupFirstField.getFieldName()+" from (\n"+plainQuery+
                "\n) pg group by pg."+groupFirstField.getFieldName()+"\n) gcnt";
        return CastUtils.getLongValue(QueryUtils.selectSql(countSqlQuery).bind(countQuery.getQueryBuilder().getBindingMap()).getSingleObject());
    }

    /**
     * Builds the same ordered path fields as getOrderedPagingGroupPathFields and appends the group
     * field. For example, fieldsOrder [region, city], path {region} and field city give [region,
     * city], which is passed to getPagingGroupSizeAliasName.
     */
    private String generatePagingGroupSizeAliasName(PagingGroup pagingGroup, List<String> fieldsOrder) {
        List<String> groupFields = new ArrayList<>();
        Map<String, Object> path = pagingGroup.getPath();
        if (MapUtils.isNotEmpty(path)) {
            fieldsOrder.forEach(f -> {
                if (path.containsKey(f)) {
                    groupFields.add(f);
                }
            });
        }
        groupFields.add(pagingGroup.getFieldName());
        return QueryBuilderHelper.getPagingGroupSizeAliasName(groupFields);
    }

    /**
     * The checks run in this order, and the first one that fails throws.
     */
    private void validateCollapsedEntityField(EntityField entityField) {
        if (entityField == null) {
            throw new ValidationException("Collapsing field can't be null");
        }
        if (entityField.isArray()) {
            throw new ValidationException("Collapsing field can't be an array");
        }
        if (entityField.isVirtual()) {
            throw new ValidationException("Collapsing field can't be virtual");
        }
        if (SystemDataType.TEXT.equals(entityField.getSystemDataType())) {
            throw new ValidationException("Collapsing field can't be a text");
        }
    }

    /**
     * Acts only on a page starting after row 0 in COLLAPSED state: each group not yet showing a
     * count whose path matches the page's first row is switched to show its count and hide its
     * placeholder. This changes the request's PagingGroup objects, which getCollapsedGroupCount
     * reads later in the same request.
     */
    private void recalculatePagingGroupShowCount(Paging paging, EntityDTO firstRow) {
        if (CommonUtils.isEmpty(firstRow)) {
            return;
        }

        Integer startRow = Optional.ofNullable(paging.getStartRow()).orElse(0);
        GroupState groupState = Optional.ofNullable(paging.getGrouping()).map(PagingGroups::getState)
                .orElse(GroupState.EXPANDED_ALL);
        if (startRow > 0 && GroupState.COLLAPSED.equals(groupState)) {
            for (PagingGroup pagingGroup : paging.getGrouping().getGroups()) {
                if (!pagingGroup.isShowCount() && checkGroupPathContainsEntity(pagingGroup.getPath(), firstRow)) {
                    pagingGroup.setShowCount(true);
                    pagingGroup.setShowPlaceholder(false);
                }
            }
        }
    }

    /**
     * Each path value, as a lowercased string, must be a prefix of the row's lowercased field
     * string, or both must be empty. For example, path {region: "North"} matches a row whose
     * region is "north-east". An empty or null path never matches.
     */
    private Boolean checkGroupPathContainsEntity(Map<String, Object> groupPath, EntityDTO entityDTO) {
        if (MapUtils.isEmpty(groupPath)) {
            return false;
        }
        for (Map.Entry<String, Object> pathEntry : groupPath.entrySet()) {
            String pathValue = CommonUtils.toLowerCase(CastUtils.getStringValue(pathEntry.getValue()));
            String fieldValue = CommonUtils.toLowerCase(entityDTO.getAsString(pathEntry.getKey()));
            boolean matches = (fieldValue.startsWith(pathValue)) || (CommonUtils.isEmpty(pathValue) && CommonUtils.isEmpty(fieldValue));
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only COLLAPSED produces rows. Each group receives its index so its binding names follow the
     * same scheme as the group filter, and removeNulls drops null entries from the combined list.
     */
    private List<EntityDTO> getCollapsedGroupsCount(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request) {
        List<EntityDTO> groupEntityList = new ArrayList<>();

        PagingGroups pagingGroups = Optional.ofNullable(request.getPaging())
                .map(Paging::getGrouping).orElse(null);
        if (pagingGroups == null || !GroupState.COLLAPSED.equals(pagingGroups.getState())) {
            return groupEntityList;
        }
        Integer groupNumber = 0;
        for (PagingGroup group : pagingGroups.getGroups()) {
            groupEntityList.addAll(getCollapsedGroupCount(displayDescription, entityDescription, request, group, groupNumber));
            groupNumber++;
        }
        return CommonUtils.removeNulls(groupEntityList);
    }

    /**
     * Builds placeholder rows for one collapsed group whose show count is set. There is one row
     * for the empty value when requested and one per distinct non-empty value. Each row is the
     * first record of the base query, restricted to the group's path and that value, with
     * partition aggregates applied.
     */
    private List<EntityDTO> getCollapsedGroupCount(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request, PagingGroup pagingGroup, Integer groupNumber) {
        List<EntityDTO> groupEntityList = new ArrayList<>();
        List<String> selectFields = new ArrayList<>();

        if (!pagingGroup.isShowCount()) {
            return groupEntityList;
        }

        EntityField entityField = entityDescription.getEntityFieldOrThrowException(pagingGroup.getFieldName());
        String bindingName = "_page_group_"+groupNumber+"_"+entityField.getFieldName();
        QueryWherePart pagingWherePart = null;
        List<QueryWherePart> pathParts = new ArrayList<>();
        List<EntityDTO> pathEntityList = new ArrayList<>();
        List<String> orderedByPartitionPathFields = new ArrayList<>();;
        // Walks partitionBy in order and runs one query per path field, each filtered by all path
        // entries so far and partitioned by those fields. For example, partitionBy [region, city]
        // with path {region, city} gives one record for region alone, then one for region and
        // city.
        if (MapUtils.isNotEmpty(pagingGroup.getPath())) {
            for (String partitionField : request.getPaging().getPartitionBy()) {
                if (pagingGroup.getPath().containsKey(partitionField)) {
                    orderedByPartitionPathFields.add(partitionField);
                    selectFields.add(partitionField);
                    EntityField pathEntityField = entityDescription.getEntityFieldOrThrowException(partitionField);
                    QueryWherePart pathPart = getPagingGroupPathEntryQuery(pathEntityField, pagingGroup.getPath().get(partitionField), bindingName);
                    pathParts.add(pathPart);
                    SimpleQuery simpleQuery = prepareBaseQuery(displayDescription, entityDescription, request);
                    simpleQuery.select(selectFields);
                    simpleQuery.partitionBy(orderedByPartitionPathFields);
                    simpleQuery.partitionByAggregate(request.getPaging().getPartitionByAggregates());
                    pathParts.forEach(simpleQuery::where);
                    pathEntityList.add(simpleQuery.getRecord(QueryType.DEFAULT_DISPLAY));
                }
            }
            // Covers the full path for the value queries; its binding names match those of
            // pathParts because both are built from bindingName.
            pagingWherePart = getPagingGroupPathQuery(entityDescription, pagingGroup.getPath(), bindingName);
            selectFields.addAll(pagingGroup.getPath().keySet());
        } else {
            // Without a path a single base query runs with an empty select list, no partitions and
            // no extra filter, and its record still feeds the joined path fields.
            SimpleQuery simpleQuery = prepareBaseQuery(displayDescription, entityDescription, request);
            simpleQuery.select(selectFields);
            simpleQuery.partitionBy(orderedByPartitionPathFields);
            simpleQuery.partitionByAggregate(request.getPaging().getPartitionByAggregates());
            pathParts.forEach(simpleQuery::where);
            pathEntityList.add(simpleQuery.getRecord(QueryType.DEFAULT_DISPLAY));
        }
        EntityDTO joinedPathDTO = getPathJoinedDTO(pathEntityList);
        selectFields.add(entityField.getFieldName());

        List<Object> values = pagingGroup.getValues();
        // An empty list, or one holding null or "", adds a row for a null group value; every
        // distinct non-empty value then gets its own row. For example, [null, "A", "A"] gives rows
        // for null and "A".
        if (CommonUtils.isEmpty(values) || values.contains(null) || values.contains("")) {
            groupEntityList.addAll(getCollapsedGroupCountEntity(displayDescription, entityDescription, request, selectFields,
                    pagingWherePart, entityField, bindingName, null
            ));
        }
        if (!CommonUtils.isEmpty(values)) {
            values = values.stream().filter(v -> !CommonUtils.isEmpty(v)).distinct().collect(Collectors.toList());
            for (Object value : values) {
                groupEntityList.addAll(getCollapsedGroupCountEntity(displayDescription, entityDescription, request, selectFields,
                        pagingWherePart, entityField, bindingName, value
                ));
            }
        }
        final List<String> enrichPathFields = new ArrayList<>(orderedByPartitionPathFields);
        enrichPathFields.add(pagingGroup.getFieldName());
        // Every row gets the joined path fields, the placeholder marker, the path field list
        // (ordered path fields plus the group field) and a visibility flag taken from
        // showPlaceholder.
        groupEntityList.forEach(entityDTO -> {
           entityDTO.setAll(joinedPathDTO.getFieldList());
           entityDTO.set("_$_is_group_placeholder", true);
           entityDTO.set("_$_is_group_placeholder_path", enrichPathFields);
           entityDTO.set("_$_is_group_placeholder_is_visible", pagingGroup.isShowPlaceholder());
        });
        return groupEntityList;
    }

    /**
     * A null or empty fieldValue gives an "is null" test with no binding. Otherwise the value is
     * bound under bindingName, and DATETIME fields are compared through truncDateTime(field, 0).
     * limit(0, 1) and ignored ordering keep the lookup to the first row found for this path and
     * value.
     */
    private List<EntityDTO> getCollapsedGroupCountEntity(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request, List<String> selectFields,
            QueryWherePart pagingWherePart, EntityField entityField, String bindingName, Object fieldValue) {
        SimpleQuery simpleQuery = prepareBaseQuery(displayDescription, entityDescription, request);
        QueryWherePart valuePart;
        if (CommonUtils.isEmpty(fieldValue)) {
            valuePart = new QueryWherePart(entityField.getFieldName()+" is null");
        } else {
            if (entityField.getFieldFormat().getSystemDataType().equals(SystemDataType.DATETIME)) {
                valuePart = new QueryWherePart(QueryBuilderHelper.truncDateTime(entityField, 0)+"=:"+bindingName,
                        bindingName, CastUtils.toTypedBindingValue(fieldValue, entityField.getSystemDataType()));
            } else {
                valuePart = new QueryWherePart(entityField.getFieldName()+"=:"+bindingName,
                        bindingName, CastUtils.toTypedBindingValue(fieldValue, entityField.getSystemDataType()));
            }
        }
        simpleQuery.select(selectFields);
        simpleQuery.partitionBy(request.getPaging().getPartitionBy());
        simpleQuery.partitionByAggregate(request.getPaging().getPartitionByAggregates());
        simpleQuery.andWhere(pagingWherePart).andWhere(valuePart);
        simpleQuery.limit(0, 1);
        simpleQuery.getQueryBuilder().setIgnoreOrderBy(true);
        return simpleQuery.getRecordList(QueryType.DEFAULT_DISPLAY);
    }

    /**
     * Copies only fields whose names start with "_$_". The list is reversed in place, so the
     * deepest path level is applied first and shallower levels are set after it; null records,
     * where a query found no row, are skipped.
     */
    private EntityDTO getPathJoinedDTO(List<EntityDTO> pathEntityList) {
        EntityDTO joinedPathDTO = new EntityDTO();
        Collections.reverse(pathEntityList);
        for (EntityDTO entityDTO : pathEntityList) {
            if (entityDTO != null) {
                entityDTO.getFieldList().forEach((f, v) -> {
                    if (f.startsWith("_$_")) {
                        joinedPathDTO.set(f, v);
                    }
                });
            }
        }
        return joinedPathDTO;
    }

    /**
     * Returns an immutable empty list for an empty result and a new empty list when there is no
     * grouping. Otherwise it returns one order per paging group that has a list grouping on the
     * display, in paging-group order.
     */
    public List<GroupsCustomOrder> getCustomOrderSettings(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request, List<EntityDTO> resultList) {
        if (CommonUtils.isEmpty(resultList)) {
            return Collections.emptyList();
        }
        List<GroupsCustomOrder> groupsCustomOrders = new ArrayList<>();
        Paging paging = request.getPaging();
        PagingGroups pagingGroups = Optional.ofNullable(paging).map(Paging::getGrouping).orElse(null);
        if (pagingGroups == null) {
            return groupsCustomOrders;
        }
        pagingGroups.getGroups().forEach(pagingGroup -> {
            if (displayDescription.getListGrouping(pagingGroup.getFieldName()) != null) {
                groupsCustomOrders.add(getCustomOrderedGroupValues(displayDescription, entityDescription,
                        request, resultList, pagingGroup.getFieldName()));
            }
        });
        return groupsCustomOrders;
    }

    /**
     * Takes field names from the request's partitionBy, or failing that from the display's field
     * aggregations; when neither yields a field the result is an empty list.
     */
    public List<GroupsCustomOrder> getAllCustomOrderSettings(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request, List<EntityDTO> resultList) {
        if (CommonUtils.isEmpty(resultList)) {
            return Collections.emptyList();
        }
        List<String> partitionByFields =
                Optional.ofNullable(request.getPaging()).map(Paging::getPartitionBy)
                        .orElse(new ArrayList<>());
        if (CommonUtils.isEmpty(partitionByFields)) {
            partitionByFields = Optional.ofNullable(displayDescription.getFieldAggregations())
                    .map(a -> a.stream().map(DisplayFieldAggregation::getFieldName).collect(Collectors.toList()))
                    .orElse(new ArrayList<>());
        }
        if (CommonUtils.isEmpty(partitionByFields)) {
            return Collections.emptyList();
        }
        return partitionByFields.stream()
                .map(fieldName -> getCustomOrderedGroupValues(displayDescription, entityDescription,
                        request, resultList, fieldName))
                .collect(Collectors.toList());
    }

    /**
     * With no key field, the order is the distinct group values in result-row order. With a key
     * field, the first record id per group value is kept, since LinkedHashMap with computeIfAbsent
     * keeps first-seen entries. The base query then reads the group field for those ids, ordered
     * only by this field's order entries. For example, rows A#1, A#2, B#3 give ids [1, 3], so one
     * row is read per group.
     */
    private GroupsCustomOrder getCustomOrderedGroupValues(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request, List<EntityDTO> resultList, String groupFieldName) {
        Map<String, Object> groupNameRecordIdMap = new LinkedHashMap<>();
        String keyFieldName = CommonUtils.emptySub(displayDescription.getKeyField(), entityDescription.getKeyFieldName());
        if (CommonUtils.isEmpty(keyFieldName)) {
            List<String> names = resultList.stream()
                    .map(entityDTO -> entityDTO.getAsString(groupFieldName))
                    .distinct().collect(Collectors.toList());
            return new GroupsCustomOrder(groupFieldName, names);
        }
        EntityField keyEntityField = entityDescription.getEntityField(keyFieldName);
        Paging paging = request.getPaging();
        for (EntityDTO entityDTO : resultList) {
            String groupValue = entityDTO.getAsString(groupFieldName);
            groupNameRecordIdMap.computeIfAbsent(groupValue,
                    k -> CastUtils.toType(entityDTO.get(keyFieldName), keyEntityField.getSystemDataType()));
        }
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        for (PagingOrder pagingOrder : paging.getOrderBy()) {
            if (pagingOrder.getFieldName().equals(groupFieldName)) {
                query.orderBy(OrderStatementFactory.fromPagingOrder(pagingOrder));
            }
        }
        query.select(Arrays.asList(groupFieldName));
        List<EntityDTO> orderedData = query.where(keyFieldName+" in (:_ids)")
                .bind("_ids", CastUtils.toTypedBingingArray(groupNameRecordIdMap.values(), keyEntityField.getSystemDataType()))
                .getRecordList(QueryType.DEFAULT_DISPLAY);
        List<String> names = orderedData.stream()
                .map(entityDTO -> entityDTO.getAsString(groupFieldName))
                .collect(Collectors.toList());
        return new GroupsCustomOrder(groupFieldName, names);
    }

    /**
     * Runs the inherited enrichment first, then adds the default grouping that getData relies on.
     */
    @Override
    void enrichDisplayDataRequest(DisplayDataRequest request, DisplayDescription displayDescription) {
        super.enrichDisplayDataRequest(request, displayDescription);
        setDefaultPagingGroups(request.getPaging(), displayDescription);
    }

    /**
     * A grouping already on the request is kept as sent. Otherwise a default-collapsed display
     * with partition fields gets one empty group per partitionBy field in COLLAPSED_ALL; every
     * other case gets EXPANDED_ALL. After this call the paging's grouping is no longer null.
     */
    private void setDefaultPagingGroups(Paging paging, DisplayDescription displayDescription) {
        if (paging.getGrouping() != null) {
            return;
        }
        PagingGroups pagingGroups = new PagingGroups();
        // Although named orderByFields, this list is the paging's partitionBy fields.
        List<String> orderByFields = paging.getPartitionBy();
        if (displayDescription.isDefaultCollapsed() && !CommonUtils.isEmpty(orderByFields)) {
            List<PagingGroup> groups = new ArrayList<>();
            orderByFields.forEach(fieldName -> {
                PagingGroup pagingGroup = new PagingGroup();
                pagingGroup.setFieldName(fieldName);
                groups.add(pagingGroup);
            });
            pagingGroups.setState(GroupState.COLLAPSED_ALL);
            pagingGroups.setGroups(groups);
        } else {
            pagingGroups.setState(GroupState.EXPANDED_ALL);
        }
        paging.setGrouping(pagingGroups);
    }
}
