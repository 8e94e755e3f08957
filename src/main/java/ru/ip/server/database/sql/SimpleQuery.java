/*
 * Builds and runs SQL queries through a fluent interface: each builder method hands a condition,
 * binding, ordering or field choice to one QueryBuilder and returns the same object for chaining,
 * while the row bounds and the timeout stay on this object. Terminal methods ask the builder for
 * SQL text and its binding map, wrap them in a DatabaseQueryDefinition with the workspace id, the
 * timeout and, for list reads, the row bounds, then pass it to the composite table DAO from
 * DBFactory. Record lists take one of two paths: native SQL rows become EntityDTOs directly, while
 * entity-based queries are read through a ScrollQuery capped at the maximum result size. Several
 * terminal methods overwrite the builder's select fields, limits or query type, so that state
 * carries over into later calls on the same object.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class SimpleQuery implements IQuery {

    private static final Log log = Log.getLogger(SimpleQuery.class.getName());

    /**
     * Row bounds as a start and a finish position, where finish minus start is the row count (0
     * and 1 select one row); null leaves a bound open.
     */
    private Integer stRowId = null;
    private Integer fnRowId = null;
    /**
     * Starts from the system-wide database timeout and is copied into every
     * DatabaseQueryDefinition this class builds.
     */
    private Integer queryTimeout = SystemProperties.getInstance().getDbQueryTimeout();

    /**
     * Holds all query state except bounds and timeout; both constructors set it, and from() still
     * creates one if it is null.
     */
    private QueryBuilder qb = null;

    /**
     * No table is given here, so from() must be called before any terminal method needs an entity
     * description.
     */
    public SimpleQuery() {
        this.qb = new QueryBuilder();
    }

    public SimpleQuery(String tableName) {
        this.qb = new QueryBuilder(tableName);
    }

    @Override
    public SimpleQuery where(String whereQuery) {
        qb.setWhereQuery(whereQuery);
        return this;
    }

    @Override
    public SimpleQuery where(QueryWherePart queryWherePart) {
        qb.andWhere(queryWherePart);
        return this;
    }

    /**
     * The value is passed untyped; the overload with a SystemDataType wraps it first.
     */
    public SimpleQuery bind(String paramName, Object paramValue) {
        qb.addBinding(paramName, paramValue);
        return this;
    }

    public SimpleQuery bind(String paramName, Object paramValue, SystemDataType dataType) {
        // A Collection becomes one TypedValueArray binding of the given type, and any other value,
        // null included, becomes a single TypedValue; for example a list of three ids is still one
        // binding under one name.
        if (paramValue instanceof Collection<?>) {
            qb.addBinding(paramName, new TypedValueArray(dataType, (Collection<?>) paramValue));
        } else {
            qb.addBinding(paramName, new TypedValue(dataType, paramValue));
        }
        return this;
    }

    public SimpleQuery bind(Map<String, Object> bindingMap) {
        // A null map is ignored; otherwise each entry is added in the map's iteration order,
        // exactly as bind(name, value) would add it.
        if (bindingMap != null) {
            bindingMap.forEach((k, v) -> qb.addBinding(k, v));
        }
        return this;
    }

    public SimpleQuery whereId(Integer id) {
        qb.setWhereIdQuery(id);
        return this;
    }

    public SimpleQuery whereId(Object id) {
        qb.setWhereIdQuery(id);
        return this;
    }

    public SimpleQuery whereIds(Collection<Integer> ids) {
        qb.setWhereIdsQuery(ids);
        return this;
    }

    public SimpleQuery whereIdOrShortName(Object idOrShortName) {
        // Numeric content selects by id and anything else by short name, so "42" leads to
        // whereId(42) while "abc" leads to whereShortName("abc").
        if (CastUtils.isNumberContent(idOrShortName)) {
            return this.whereId(CastUtils.getIntegerValue(idOrShortName));
        }
        return this.whereShortName(CastUtils.getStringValue(idOrShortName));
    }

    public SimpleQuery whereShortName(String shortName) {
        qb.setWhereShortNameQuery(shortName);
        return this;
    }

    public SimpleQuery whereShortNames(Collection<String> shortNames) {
        qb.setWhereShortNamesQuery(shortNames);
        return this;
    }

    public SimpleQuery where(QueryFilter queryFilter) {
        // The filter must not be null, since toQueryPart is called on it directly.
        qb.setWhereQuery(queryFilter.toQueryPart());
        return this;
    }

    @Override
    public SimpleQuery whereText(String fieldName, String text) {
        qb.setTextQuery(fieldName, text);
        return this;
    }

    @Override
    public SimpleQuery whereText(Map<String, String> textFieldMap) {
        qb.setTextQuery(textFieldMap);
        return this;
    }

    @Override
    public SimpleQuery inInt(String fieldName, Collection<? extends Number> values) {
        // Only narrows the accepted element type; the work is done by in(String, Collection).
        return in(fieldName, values);
    }

    @Override
    public SimpleQuery inStr(String fieldName, Collection<String> values) {
        return in(fieldName, values);
    }

    @Override
    public SimpleQuery in(String fieldName, Collection<?> values) {
        qb.setInQuery(fieldName, values);
        return this;
    }

    @Override
    public SimpleQuery orderBy(String orderByQuery) {
        qb.setOrderByQuery(orderByQuery);
        return this;
    }

    public SimpleQuery orderBy(OrderStatement orderStatement) {
        // Replaces any order statements already set with a list holding just this one.
        qb.setOrderStatements(Collections.singletonList(orderStatement));
        return this;
    }

    public SimpleQuery orderByFields(List<String> orderByFields) {
        qb.setOrderByFields(orderByFields);
        return this;
    }

    public SimpleQuery orderByFields(Map<String, String> orderByMap) {
        qb.setOrderByFields(orderByMap);
        return this;
    }

    public SimpleQuery orderByStatements(List<OrderStatement> orderStatements) {
        qb.setOrderStatements(orderStatements);
        return this;
    }

    public SimpleQuery setIgnoreOrderBy(Boolean flag) {
        // A null flag counts as false, so ordering stays on.
        qb.setIgnoreOrderBy(CommonUtils.nullSub(flag, false));
        return this;
    }

    @Override
    public SimpleQuery andWhere(String appendQuery) {
        qb.andWhere(appendQuery);
        return this;
    }

    public SimpleQuery andWhere(QueryFilter appendQuery) {
        qb.andWhere(appendQuery);
        return this;
    }

    public SimpleQuery andWhere(QueryWherePart queryWherePart) {
        // Routes through where(QueryWherePart), so both spellings reach qb.andWhere.
        return where(queryWherePart);
    }

    @Override
    public SimpleQuery groupBy(String groupByQuery) {
        qb.setGroupByQuery(groupByQuery);
        return this;
    }

    @Override
    public SimpleQuery select() {
        // Changes nothing; the builder keeps whatever select fields it already has.
        return this;
    }

    public SimpleQuery selectSql(String sqlQuery) {
        qb.setSqlQuery(sqlQuery);
        return this;
    }

    @Override
    public SimpleQuery select(List<String> fieldNames) {
        qb.setSelectFields(fieldNames);
        return this;
    }

    @Override
    public SimpleQuery select(String fieldNames) {
        qb.setSelectFields(fieldNames);
        return this;
    }

    public SimpleQuery distinct(List<String> fieldNames) {
        // Each name is passed to setDistinctField in list order; a null list throws
        // NullPointerException from forEach.
        fieldNames.forEach(fieldName -> qb.setDistinctField(fieldName));
        return this;
    }

    public SimpleQuery distinct(String fieldName) {
        qb.setDistinctField(fieldName);
        return this;
    }

    public SimpleQuery skipLinkedFields(boolean skipLinkedFields) {
        qb.setSkipLinkedFields(skipLinkedFields);
        return this;
    }

    public SimpleQuery skipCalculatedFields(boolean skipCalculatedFields) {
        qb.setSkipCalculatedFields(skipCalculatedFields);
        return this;
    }

    public SimpleQuery skipArrayFields(boolean skipArrayFields) {
        qb.ignoreArrayFields(skipArrayFields);
        return this;
    }

    public SimpleQuery count() {
        // The selection becomes COUNT(1), so getSingleObject or getObjectList then return the
        // count; getCount ignores this and uses qb.getCountQuery instead.
        qb.setSelectFields("COUNT(1)");
        return this;
    }

    public SimpleQuery limit(Pair<Integer, Integer> limitPair) {
        // Copies the pair as it is, without the equal-bounds check done by limit(Integer,
        // Integer); the pair itself must not be null.
        this.stRowId = limitPair.getLeft();
        this.fnRowId = limitPair.getRight();
        return this;
    }

    public SimpleQuery limit(Integer stRowId, Integer fnRowId) {
        // Equal non-null bounds would select zero rows and are rejected, so limit(5, 5) throws
        // while limit(null, 5) is accepted.
        if (stRowId != null && stRowId.equals(fnRowId)) {
            throw new ValidationException("stRowId can't be equals fnRowId (stRowId=" + stRowId + ", fnRowId=" + fnRowId + ")");
        }
        this.stRowId = stRowId;
        this.fnRowId = fnRowId;
        return this;
    }

    public SimpleQuery limitWithOffset(Integer stRowId, Integer rowsCount) {
        // Zero is rejected, while a null count is allowed and leaves the finish bound open.
        if (rowsCount != null && rowsCount == 0) {
            throw new ValidationException("rowsCount can't be 0");
        }
        this.stRowId = stRowId;
        // Converts offset and count into a finish bound, so limitWithOffset(20, 10) gives rows 20
        // to 30; if either argument is null, the finish is null.
        fnRowId = !Objects.isNull(stRowId) && !Objects.isNull(rowsCount) ? stRowId + rowsCount : null;
        return this;
    }

    public SimpleQuery page(Integer pageNumber, Integer rowsPerPage) {
        // Pages count from 1: page(3, 25) gives fnRowId 75 and stRowId 50. Null arguments throw
        // NullPointerException when unboxed.
        fnRowId = pageNumber * rowsPerPage;
        stRowId = fnRowId - rowsPerPage;
        return this;
    }

    public SimpleQuery timeout(int timeout) {
        // Applies to every terminal call made afterwards on this object.
        this.queryTimeout = timeout;
        return this;
    }

    @Override
    public SimpleQuery from(Integer entityTypeId) {
        // Looks up the entity description by type id in CacheManager and continues as
        // from(EntityDescription).
        return from(CacheManager.getInstance()
                .getEntityDescription(entityTypeId));
    }

    @Override
    public SimpleQuery from(String tableName) {
        if (qb == null) {
            qb = new QueryBuilder(tableName);
        } else {
            // Switching the table on an existing builder keeps the chosen and joined fields by
            // setting them again through reloadSelectFields.
            qb.setTableName(tableName);
            reloadSelectFields();
        }
        return this;
    }

    @Override
    public SimpleQuery from(EntityDescription eDescription) {
        if (qb == null) {
            qb = new QueryBuilder(eDescription);
        } else {
            qb.setEntityDescription(eDescription);
            reloadSelectFields();
        }
        return this;
    }

    public Integer getCount() {
        // When text-query preprocessing reports false, the count is 0 and the database is not
        // queried at all.
        if (!qb.preProcessTextQuery()) {
            return 0;
        }
        // The row bounds are not passed here, so the count covers all matching rows whatever limit
        // was set.
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                getWorkspaceId(),
                qb.getCountQuery(),
                qb.getBindingMap());
        queryDefinition.setQueryTimeout(queryTimeout);
        // Native SQL is always run case-sensitive; otherwise the definition's default case
        // handling stays.
        if (qb.useNativeQuery()) {
            queryDefinition.setCaseInsensitive(false);
        }
        return DBFactory.getInstance()
                .getCompositeTableDAO()
                .getRecordsCountBySqlQuery(queryDefinition);
    }

    public Boolean isExist() {
        // Same preprocessing short cut as getCount, answering false without a database call.
        if (!qb.preProcessTextQuery()) {
            return false;
        }
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                getWorkspaceId(),
                qb.getIsExistQuery(),
                qb.getBindingMap());
        queryDefinition.setQueryTimeout(queryTimeout);
        if (qb.useNativeQuery()) {
            queryDefinition.setCaseInsensitive(false);
        }
        return DBFactory.getInstance()
                .getCompositeTableDAO()
                .getIsExistBySqlQuery(queryDefinition);
    }

    public Object getAggregateFunction() {
        // Unlike getCount and isExist, there is no preprocessing check and no row limit before the
        // aggregate query runs.
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                getWorkspaceId(),
                qb.getAggregateFunctionQuery(),
                qb.getBindingMap());
        if (qb.useNativeQuery()) {
            queryDefinition.setCaseInsensitive(false);
        }
        queryDefinition.setQueryTimeout(queryTimeout);
        return DBFactory.getInstance()
                .getCompositeTableDAO()
                .getSingleObjectBySqlQuery(queryDefinition);
    }

    public Object getSingleObject() {
        // Runs the full query without row bounds; which single value comes back is decided by the
        // DAO.
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                getWorkspaceId(),
                qb.getQuery(),
                qb.getBindingMap());
        if (qb.useNativeQuery()) {
            queryDefinition.setCaseInsensitive(false);
        }
        queryDefinition.setQueryTimeout(queryTimeout);
        return DBFactory.getInstance()
                .getCompositeTableDAO()
                .getSingleObjectBySqlQuery(queryDefinition);
    }

    public EntityDTO getRecord() {
        return getRecord(QueryType.DEFAULT);
    }

    @Nullable
    public EntityDTO getRecord(QueryType queryType) {
        // Fixes the bounds to one row; they stay at 0 and 1 afterwards, so later list calls on
        // this object also return at most one row.
        stRowId = 0;
        fnRowId = 1;
        // With no ORDER BY text, ordering is switched off for this read, and the flag stays set on
        // the builder after the call.
        if (CommonUtils.isEmpty(qb.getOrderByQuery())) {
            qb.setIgnoreOrderBy(true);
        }
        List<EntityDTO> entityList = getRecordList(queryType);
        // Returns null when no row matches.
        return !CommonUtils.isEmpty(entityList) ? entityList.get(0) : null;
    }

    public List<EntityDTO> getRecordList() {
        return getRecordList(QueryType.DEFAULT);
    }

    public List<EntityDTO> getRecordList(QueryType queryType) {
        // Native SQL goes to the native path; everything else is read through a ScrollQuery.
        if (qb.useNativeQuery()) {
            return getNativeBasedQueryRecordList(queryType);
        }
        return getEntityBasedQueryRecordList(queryType);
    }

    /**
     * Skips text-query preprocessing, passes the bounds straight to the DAO and always runs
     * case-sensitive.
     */
    private List<EntityDTO> getNativeBasedQueryRecordList(QueryType queryType) {
        List<EntityDTO> recordList = new ArrayList<>();
        qb.setQueryType(queryType);
        String sqlQuery = qb.getQuery();
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                getWorkspaceId(),
                sqlQuery,
                qb.getBindingMap());
        queryDefinition.setLimit(stRowId, fnRowId);
        queryDefinition.setQueryTimeout(queryTimeout);
        queryDefinition.setCaseInsensitive(false);
        List<Map<String, Object>> mapList = DBFactory.getInstance()
                .getCompositeTableDAO()
                .getMapBySqlQuery(queryDefinition);
        // Writable queries build each DTO against the entity description; read-only rows first go
        // through ScrollQuery.recalculatePartitionFields with the builder's partition alias map.
        if (!qb.isReadOnlyQuery()) {
            EntityDescription eDescription = qb.getEntityDescription();
            for (Map<String, Object> map : mapList) {
                recordList.add(new EntityDTO(eDescription, map));
            }
        } else {
            for (Map<String, Object> map : mapList) {
                recordList.add(new EntityDTO(ScrollQuery.recalculatePartitionFields(map, qb.getPartitionAliasMap())));
            }
        }
        return recordList;
    }

    public List<EntityDTO> getEntityBasedQueryRecordList(QueryType queryType) {
        // The query type is stored on the builder before preprocessing, and ScrollQuery later
        // reads it back through qb.getQueryType().
        qb.setQueryType(queryType);

        List<EntityDTO> recordList = new ArrayList<>();
        // When preprocessing reports false, an empty list is returned without a database call.
        if (!qb.preProcessTextQuery()) {
            return recordList;
        }
        // Open bounds default to 0 and SELECT_RESULT_MAX_SIZE, so with both null the read covers
        // rows 0 up to the maximum size.
        Integer startRow = CommonUtils.emptySub(stRowId, 0);
        Integer finishRow = CommonUtils.emptySub(fnRowId, Constants.SELECT_RESULT_MAX_SIZE);
        int expectedRowsCount = finishRow - startRow;

        /*  Проверка на максимальное значение выборки */
        if (expectedRowsCount > Constants.SELECT_RESULT_MAX_SIZE) {
            finishRow = startRow + Constants.SELECT_RESULT_MAX_SIZE;
            expectedRowsCount = Constants.SELECT_RESULT_MAX_SIZE;
        }

        ScrollQuery scrollQuery = new ScrollQuery(qb);
        scrollQuery.limit(startRow, finishRow);
        try {
            scrollQuery.getScroll(qb.getQueryType());
            // Stops at the expected count even if the scroll could yield more rows.
            while (scrollQuery.hasNext() && (scrollQuery.getScrollCounter() < expectedRowsCount)) {
                recordList.add(scrollQuery.getNext());
            }
            // Reads above the warning size still succeed but are logged together with their SQL
            // text.
            if (scrollQuery.getScrollCounter() > Constants.SELECT_RESULT_WARN_SIZE) {
                log.warn("SELECT_RESULT_WARN_SIZE EXCEEDED: " + scrollQuery.getScrollCounter()
                        + " records fetched by sql:\n" + qb.getQuery());
            }
        } finally {
            // Runs even when reading throws, so the scroll is always released.
            scrollQuery.close();
        }

        return recordList;
    }

    public List<Object> getObjectList(String fieldName) {
        // Overwrites any previous selection with this single field.
        qb.setSelectFields(Collections.singletonList(fieldName));
        return getObjectList();
    }

    public List<Object> getObjectList() {

        // With nothing selected on an entity query, only the key field is read; native SQL keeps
        // its own column list.
        if (qb.isSelectFieldsEmpty() && !qb.useNativeQuery()) {
            qb.setSelectFields(qb.getEntityDescription()
                    .getKeyFieldName());
        }

        DatabaseQueryDefinition databaseQueryDefinition = new DatabaseQueryDefinition(
                getWorkspaceId(),
                qb.getQuery(),
                qb.getBindingMap(),
                Constants.SELECT_RESULT_LIST_MAX_SIZE);
        databaseQueryDefinition.setLimit(stRowId, fnRowId);
        databaseQueryDefinition.setQueryTimeout(queryTimeout);
        if (qb.useNativeQuery()) {
            databaseQueryDefinition.setCaseInsensitive(false);
        }
        return DBFactory.getInstance()
                .getCompositeTableDAO()
                .getListBySQLQuery(databaseQueryDefinition);
    }

    public List<Integer> getIntegerList() {
        List<Integer> intList = new ArrayList<>();
        List<Object> rawList = getObjectList();
        // Each raw value is converted with CastUtils.getIntegerValue, so the result has one entry
        // per row, in row order.
        for (Object obj : rawList) {
            intList.add(CastUtils.getIntegerValue(obj));
        }
        return intList;
    }

    public List<Integer> getIntegerList(String fieldName) {
        qb.setSelectFields(Arrays.asList(fieldName));
        return getIntegerList();
    }

    public List<Integer> getIds() {
        // Native SQL has no entity description to take the key field from, so it is rejected here.
        if (qb.useNativeQuery()) {
            throw new IllegalStateException("getIds can't be applied for nativeSqlQuery");
        }
        // Overwrites any selection with the key field before reading.
        qb.setSelectFields(qb.getEntityDescription()
                .getKeyFieldName());
        return getIntegerList();
    }

    public List<String> getShortNames() {
        if (qb.useNativeQuery()) {
            throw new IllegalStateException("getShortNames can't be applied for nativeSqlQuery");
        }
        // Rejects entity types without a shortName field before any query is run.
        if (!qb.getEntityDescription()
                .hasField(FieldNameConstants.SHORT_NAME)) {
            throw new IllegalArgumentException(String.format("getShortNames: 'shortName' field doesn't registered in '%s' EntityType",
                    qb.getEntityDescription().getTableName()));
        }
        qb.setSelectFields(FieldNameConstants.SHORT_NAME);
        return getStringList();
    }

    public List<String> getStringList(String fieldName) {
        qb.setSelectFields(Arrays.asList(fieldName));
        return getStringList();
    }

    public List<String> getStringList() {
        List<String> strList = new ArrayList<>();
        List<Object> rawList = getObjectList();
        // Each raw value is converted with CastUtils.getStringValue, one entry per row, in row
        // order.
        for (Object obj : rawList) {
            strList.add(CastUtils.getStringValue(obj));
        }
        return strList;
    }

    public String getQuery() {
        return qb.getQuery();
    }

    public String getQuery(QueryType queryType) {
        // The query type stays set on the builder after this call and affects later queries.
        qb.setQueryType(queryType);
        return qb.getQuery();
    }

    /**
     * Keeps the current selection and uses the builder's own case-insensitivity flag, unlike the
     * native paths, which force case-sensitive matching.
     */
    public List<Map<String, Object>> getMapList() {
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                getWorkspaceId(),
                qb.getQuery(),
                qb.getBindingMap());
        queryDefinition.setLimit(stRowId, fnRowId);
        queryDefinition.setQueryTimeout(queryTimeout);
        queryDefinition.setCaseInsensitive(qb.isCaseInsensitive());
        return DBFactory.getInstance()
                .getCompositeTableDAO()
                .getMapBySqlQuery(queryDefinition);
    }

    private List<Map<String, Object>> getListMap(String keyFieldName, String valueFieldName) {
        // Lowercased names are what the typed map methods use to look up values in each row map.
        keyFieldName = CommonUtils.toLowerCase(keyFieldName);
        valueFieldName = CommonUtils.toLowerCase(valueFieldName);

        // Entity queries select only the key and value fields; native SQL keeps its own columns,
        // so its row maps must already carry these lowercase names for the lookups to find
        // anything.
        if (!qb.useNativeQuery()) {
            List<String> selectFields = new ArrayList<>();
            selectFields.add(keyFieldName);
            selectFields.add(valueFieldName);
            qb.setSelectFields(selectFields);
        }

        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                getWorkspaceId(),
                qb.getQuery(),
                qb.getBindingMap());
        queryDefinition.setLimit(stRowId, fnRowId);
        queryDefinition.setQueryTimeout(queryTimeout);
        queryDefinition.setCaseInsensitive(qb.isCaseInsensitive());

        return DBFactory.getInstance()
                .getCompositeTableDAO()
                .getMapBySqlQuery(queryDefinition);
    }

    public Map<Object, Object> getMap(String keyFieldName, String valueFieldName) {
        keyFieldName = CommonUtils.toLowerCase(keyFieldName);
        valueFieldName = CommonUtils.toLowerCase(valueFieldName);
        // LinkedHashMap keeps row order; a repeated key keeps the last row's value, so rows (1,
        // "a") and (1, "b") give {1="b"}, and null row maps are skipped.
        Map<Object, Object> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
        for (Map<String, Object> currentMap : rawResultList) {
            if (currentMap != null) {
                resultMap.put(currentMap.get(keyFieldName), currentMap.get(valueFieldName));
            }
        }
        return resultMap;
    }

    public Map<Integer, Object> getMapIntObj(String keyFieldName, String valueFieldName) {
        keyFieldName = CommonUtils.toLowerCase(keyFieldName);
        valueFieldName = CommonUtils.toLowerCase(valueFieldName);
        Map<Integer, Object> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
        for (Map<String, Object> currentMap : rawResultList) {
            if (currentMap != null) {
                resultMap.put(CastUtils.getIntegerValue(currentMap.get(keyFieldName)), currentMap.get(valueFieldName));
            }
        }
        return resultMap;
    }

    public Map<Integer, Boolean> getMapIntBool(String keyFieldName, String valueFieldName) {
        keyFieldName = CommonUtils.toLowerCase(keyFieldName);
        valueFieldName = CommonUtils.toLowerCase(valueFieldName);
        Map<Integer, Boolean> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
        for (Map<String, Object> currentMap : rawResultList) {
            if (currentMap != null) {
                // A null or empty boolean value becomes false through emptySub.
                resultMap.put(
                        CastUtils.getIntegerValue(currentMap.get(keyFieldName)),
                        CommonUtils.emptySub(CastUtils.getBooleanValue(currentMap.get(valueFieldName)), false));
            }
        }
        return resultMap;
    }

    public Map<Integer, String> getMapIntStr(String keyFieldName, String valueFieldName) {
        keyFieldName = CommonUtils.toLowerCase(keyFieldName);
        valueFieldName = CommonUtils.toLowerCase(valueFieldName);
        Map<Integer, String> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
        for (Map<String, Object> currentMap : rawResultList) {
            if (currentMap != null) {
                // Keys become Integers and values Strings through CastUtils; a repeated key keeps
                // the value from the last row.
                resultMap.put(CastUtils.getIntegerValue(currentMap.get(keyFieldName)), CastUtils.getStringValue(currentMap.get(valueFieldName)));
            }
        }
        return resultMap;
    }

    public Map<Integer, Integer> getMapIntInt(String keyFieldName, String valueFieldName) {
        keyFieldName = CommonUtils.toLowerCase(keyFieldName);
        valueFieldName = CommonUtils.toLowerCase(valueFieldName);
        Map<Integer, Integer> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
        for (Map<String, Object> currentMap : rawResultList) {
            if (currentMap != null) {
                // Both key and value go through CastUtils.getIntegerValue; a repeated key keeps
                // the value from the last row.
                resultMap.put(CastUtils.getIntegerValue(currentMap.get(keyFieldName)), CastUtils.getIntegerValue(currentMap.get(valueFieldName)));
            }
        }
        return resultMap;
    }

    public Map<String, String> getMapStrStr(String keyFieldName, String valueFieldName) {
        keyFieldName = CommonUtils.toLowerCase(keyFieldName);
        valueFieldName = CommonUtils.toLowerCase(valueFieldName);
        Map<String, String> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> rawResultList = getListMap(keyFieldName, valueFieldName);
        for (Map<String, Object> currentMap : rawResultList) {
            if (currentMap != null) {
                // Both columns are converted to strings; a repeated key keeps the value from the
                // last row.
                resultMap.put(CastUtils.getStringValue(currentMap.get(keyFieldName)), CastUtils.getStringValue(currentMap.get(valueFieldName)));
            }
        }
        return resultMap;
    }

    private Integer getWorkspaceId() {
        // The entity description's workspace wins; the session's workspace is used only when there
        // is no description, as with a query set up from raw SQL.
        EntityDescription eDescription = qb.getEntityDescription();
        if (eDescription != null) {
            return eDescription.getWorkspaceId();
        }
        return SessionContextHolder.getWorkspaceId();
    }

    /**
     * Returns the live builder, so changes made through it affect this query.
     */
    public QueryBuilder getQueryBuilder() {
        return qb;
    }

    public SimpleQuery setDisplayData(DisplaySearchFields displaySearchFields) {
        qb.setDisplayData(displaySearchFields);
        return this;
    }

    @Deprecated
    public SimpleQuery setDisplayData(Integer displayId, Map<String, Object> queryFieldMap) {
        qb.setDisplayData(displayId, queryFieldMap);
        return this;
    }

    public SimpleQuery partitionBy(List<String> groupByFields) {
        qb.setPartitionByFields(groupByFields);
        return this;
    }

    public SimpleQuery partitionByAggregate(List<DisplayFieldAggregation> aggregateFunctions) {
        qb.setPartitionByAggregates(aggregateFunctions);
        return this;
    }

    private void reloadSelectFields() {
        // When explicit or joined fields exist, the select fields followed by the joined field
        // keys are set again, so the builder reprocesses them after the table or description
        // changes; duplicates are not removed.
        if (!qb.isSelectFieldsEmpty() || !qb.isJoinedFieldsEmpty()) {
            List<String> selectFields = new ArrayList<>();
            selectFields.addAll(qb.getSelectFields());
            selectFields.addAll(qb.getJoinedFieldKeys());
            qb.setSelectFields(selectFields);
        }
    }

}
