/*
 * Collects the parts of a SQL SELECT over one entity description and turns entity field names into
 * table-aliased SQL. The parts are the select field names, arrow-linked and calculated fields,
 * where parts with named bindings, order statements, window partition fields and aggregates, a
 * text search and join definitions. Full, count and exists queries are rendered by the instance
 * QueryBuilderFactory picks, which reads this builder's package-visible state. The shared state is
 * sqlSelectFields, joinDefinitionMap and usedBatches, and normalizeQueryFieldNames fills
 * joinDefinitionMap and usedBatches as a side effect. So an entity description must be set first
 * (it fills physicalFieldMap), and text must be normalized before buildTablesJoinQuery or
 * getJoinPart reads the registered joins.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.SQLConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedObject;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.sql.model.CaseWhenOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.FieldSourceType;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorUtils;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.search.text.TextIndexSearcher;
import ru.ip.server.search.text.TextIndexSearcherFactory;
import ru.ip.server.search.text.TextSearchEngine;
import ru.ip.server.search.text.TextSearchQuery;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.TextUtils;
import ru.ip.server.utils.TokenUtils;
import ru.ip.server.utils.ValidationUtils;

public class QueryBuilder {

    private static final Log log = Log.getLogger(QueryBuilder.class.getName());

    /**
     * Message key constant, kept package-visible for callers.
     */
    static final String ARROW_FIELD_DEFINITION_DOES_NOT_RETURN_FIELD = "QueryBuilder.skipNotExitedArrowField";

    static final String ENTITY_DESCRIPTION_NOT_FOUND = "Невозможно построить запрос: Описание таблицы не задано. Нужно задать имя таблицы или использовать метод selectSql(String sql) для выполнения уже сформированного sql-запроса";
    /**
     * Debug message templates filled with the field name and the table name when getFieldBatch
     * skips a field.
     */
    static final String SKIP_NOT_FOUND_FIELD = "Поле %s исключено из полей запроса, т.к. не было найдено в списке активный полей для таблицы: %s";
    static final String SKIP_VIRTUAL_FIELD = "Поле %s исключено из полей запроса, т.к. является виртуальным: %s";
    static final String FAILED_PROCESS_FF_OF_ENTITY_FIELD = "Unable to process FF %s for eField=%s. E: %s\nUsing native field";
    /**
     * When set, getSelectFields and setDefaultSettingsByDisplayDescription load this display's
     * description from CacheManager to supply select fields, order, grouping and aggregations that
     * were not given explicitly.
     */
    Integer displayId;
    DisplaySearchFields displaySearchFields;
    EntityDescription eDescription;
    String groupByQuery;
    /**
     * Set to true by getSqlFieldName when it meets an array field and never set back to false
     * here, so every later normalizeQueryFieldNames call on this builder also runs
     * normalizeArrayFields.
     */
    private boolean hasArrayFieldCondition = false;
    boolean ignoreOrderBy = false;
    private boolean containsComboboxDouble = false;
    /**
     * Each entry is a SimpleOrder, a CaseWhenOrder or another OrderStatement;
     * addPartitionQueryFields and updateOrderByQuery replace the whole list rather than editing
     * it.
     */
    List<OrderStatement> orderStatements = new ArrayList<>();

    /**
     * Taken from the entity description in setContents; getSqlFieldName reads it without a null
     * check, so field normalization needs an entity description set first.
     */
    private Map<String, EntityField> physicalFieldMap;
    private QueryType queryType = QueryType.DEFAULT;
    /**
     * Plain (non-linked, non-calculated) field names; getSelectFields converts them to system case
     * and removes duplicates.
     */
    List<String> selectFields = new ArrayList<>();
    /**
     * Insertion-ordered so buildDistinctPart lists the distinct-on fields in the order they were
     * added.
     */
    final Set<String> distinctFields = new LinkedHashSet<>();
    /**
     * Becomes true only in initSelectFieldsByEntityDescription; isReadOnlyQuery treats any query
     * without it as read-only.
     */
    private Boolean isAllFieldsQuery = false;
    /**
     * Keyed by a join key such as "client" or "client->region" (system case for non-native joins).
     * Insertion order is join-number order, and getJoinPart emits LEFT JOINs in that order, so a
     * join always comes after the join its base table number points to.
     */
    private LinkedHashMap<String, JoinDefinition> joinDefinitionMap = new LinkedHashMap<>();
    /**
     * Alias to arrow definition, for example an alias mapped to "client->name".
     */
    private Map<String, String> joinedFieldList = new LinkedHashMap<>();
    /**
     * Alias to calculation expression; setSelectFields clears the joined map but not this one.
     */
    private Map<String, String> calculatedFieldList = new LinkedHashMap<>();
    String sqlQuery;
    private TextSearchQuery textSearchQuery = new TextSearchQuery();
    /**
     * Set only by setSqlQuery; once true the aggregate query methods return sqlQuery unchanged and
     * addBinding stores values without normalization.
     */
    private boolean useNativeQuery = false;
    /**
     * A LinkedHashSet, so an identical condition added twice appears once, and parts keep the
     * order in which they were added when joined with AND.
     */
    Set<String> whereQueryParts;
    /**
     * Alias to final select expression; null until resetSqlParameters creates it, so
     * getAllSelectedFields and buildTablesJoinQuery need it to have run.
     */
    Map<String, String> sqlSelectFields;
    String sqlWhereQueryPart = "1=1";
    String sqlOrderByQueryPart = null;
    String sqlGroupByQueryPart = null;
    /**
     * SQL batch numbers of the fields a query touches; passed to createLeftJoinQuery so the base
     * source join includes those batches.
     */
    Set<Integer> usedBatches;
    /**
     * null means grouping was never chosen and can still be filled from the display description;
     * an empty list means it was chosen with no fields.
     */
    List<EntityField> partitionByFields = null;
    /**
     * Same null versus empty rule as partitionByFields.
     */
    List<DisplayFieldAggregation> partitionByAggregates = null; // sqlFunctions
    /**
     * Named parameter values; addBinding overwrites a name, while addBindings refuses a second,
     * different value for it.
     */
    private Map<String, Object> bindingMap = new HashMap<>();
    private boolean skipArrayFields = false;
    boolean skipCalculatedFields = false;
    boolean skipLinkedFields = false;
    boolean skipPartitionFields = false;
    private boolean addStoredValues = false;
    private boolean addDisplayValues = false;
    /**
     * Maps joined partition field names to the short tag that suffixes window column aliases;
     * filled through QueryBuilderHelper.registerPartitionAlias.
     */
    private Map<String, String> partitionAliasMap = new HashMap<>();

    /**
     * Leaves eDescription null; setTableName or setEntityDescription must be called before
     * anything that normalizes fields or touches sqlSelectFields.
     */
    public QueryBuilder() {
    }

    public QueryBuilder(EntityDescription eDescription) {
        setContents(eDescription);
    }

    public QueryBuilder(String tableName) {
        // Looks up the description by table name in CacheManager and runs the same setup as the
        // description constructor.
        setContents(CacheManager.getInstance().getEntityDescription(tableName));
    }

    public Map<String, Object> getBindingMap() {
        return bindingMap;
    }

    /**
     * Null, empty, "1=1" and "true" (any case) are dropped as no-op conditions, so getWhereQuery
     * still returns "1=1" when only such parts were given.
     */
    public void andWhere(String appendQuery) {
        if (appendQuery != null && !appendQuery.isEmpty()
                && !appendQuery.equals("1=1") && !"true".equalsIgnoreCase(appendQuery)) {
            if (whereQueryParts == null) {
                whereQueryParts = new LinkedHashSet<>();
            }
            whereQueryParts.add(appendQuery);
        }
    }

    /**
     * The filter is converted to where text by QueryFilter.toWherePart and then goes through the
     * same no-op filtering.
     */
    public void andWhere(QueryFilter queryFilter) {
        if (queryFilter != null) {
            andWhere(queryFilter.toWherePart());
        }
    }

    /**
     * Adds the text and its bindings together; addBindings throws if a binding name is already
     * bound to a different value.
     */
    public void andWhere(QueryWherePart queryWherePart) {
        if (queryWherePart != null && !queryWherePart.isEmpty()) {
            andWhere(queryWherePart.getWhereQuery());
            addBindings(queryWherePart.getBindings());
        }
    }

    public void setSkipCalculatedFields(boolean calculatedFields) {
        skipCalculatedFields = calculatedFields;
    }

    public void setSkipLinkedFields(boolean linkedFields) {
        skipLinkedFields = linkedFields;
    }

    public void setSkipPartitionFields(boolean skipPartitionFields) {
        this.skipPartitionFields = skipPartitionFields;
    }

    public boolean isAddStoredValues() {
        return addStoredValues;
    }

    public void setAddStoredValues(boolean addStoredValues) {
        this.addStoredValues = addStoredValues;
    }

    public void setAddDisplayValues(boolean addDisplayValues) {
        this.addDisplayValues = addDisplayValues;
    }

    /**
     * Merges bindings from a where part. A name already present with a value CommonUtils.isSame
     * accepts is left alone; a different value raises ServerException. Unlike addBinding, values
     * are stored as given, not normalized.
     */
    private void addBindings(Map<String, Object> addlBindings) {
        if (CommonUtils.isEmpty(addlBindings)) {
            return;
        }
        for (Map.Entry<String, Object> bindingElement : addlBindings.entrySet()) {
            if (bindingMap.containsKey(bindingElement.getKey())) {
                Object v1 = bindingMap.get(bindingElement.getKey());
                Object v2 = bindingElement.getValue();
                if (!CommonUtils.isSame(v1, v2)) {
                    throw new ServerException("Ambiguous binding values v1='" + v1 + "', v2='" + v2 + "' for name "
                            + bindingElement.getKey());
                }
            } else {
                bindingMap.put(bindingElement.getKey(), bindingElement.getValue());
            }
        }
    }

    /**
     * Needs usedBatches to exist, which resetSqlParameters provides. Unknown and virtual names are
     * skipped with a debug log, and only batch numbers above zero are recorded, so a null or 0
     * batch adds nothing.
     */
    private void getFieldBatch(Collection<String> fields) {
        for (String fieldName : fields) {
            EntityField eField = getEntityDescription().getEntityField(fieldName);
            if (eField == null) {
                log.debug(String.format(SKIP_NOT_FOUND_FIELD, fieldName, getEntityDescription().getTableName()));
                continue;
            }
            if (eField.isVirtual()) {
                log.debug(String.format(SKIP_VIRTUAL_FIELD, fieldName, getEntityDescription().getTableName()));
                continue;
            }
            if (eField.getSqlBatch() != null && eField.getSqlBatch() > 0) {
                usedBatches.add(eField.getSqlBatch());
            }
        }
    }

    /**
     * Builds the FROM part. The batches used by the select fields are collected before
     * createLeftJoinQuery runs so that the base join covers them. A QUERY source is wrapped as a
     * subquery with table alias (0, 0), and any other source type gets only the registered joins.
     */
    String buildTablesJoinQuery() {
        StringBuilder sqlJoinTables = new StringBuilder();
        getFieldBatch(sqlSelectFields.keySet());

        if (eDescription.getSourceType() == SourceType.TABLE) {
            sqlJoinTables.append(QueryBuilderHelper.createLeftJoinQuery(eDescription, 0, usedBatches));
        } else if (eDescription.getSourceType() == SourceType.QUERY) {
            sqlJoinTables.append(" (").append(eDescription.getSqlQuery()).append(") as ")
                    .append(eDescription.getTableAlias(0, 0));
        }
        sqlJoinTables.append(getJoinPart());
        return sqlJoinTables.toString();
    }

    /**
     * Native joins are pasted as their stored SQL, with no ON clause added here; the others join
     * the lookup entity under its join number on the condition from getJoinSqlCondition.
     */
    public String getJoinPart() {
        StringBuilder sqlJoinTables = new StringBuilder();
        for (JoinDefinition jd : joinDefinitionMap.values()) {
            if (jd.isNativeSql()) {
                sqlJoinTables.append("\n LEFT JOIN ").append(jd.getSqlJoinPart());
            } else {
                sqlJoinTables.append("\n LEFT JOIN ").append(QueryBuilderHelper.createLeftJoinQuery(jd.getJoinedEntityDescription(), jd.getJoinTableNumber()))
                        .append(" ON ").append(getJoinSqlCondition(jd));
            }
        }
        return sqlJoinTables.toString();
    }

    /**
     * Starts from the equality of the base field and the lookup field, then adds one condition per
     * addlFieldMapping entry, all joined with " and ". If a mapping key names a field of the base
     * entity, the two columns are compared. Otherwise the key is either a code line evaluated by
     * JavaInterpreter and compared with "=", or a literal compared through SQLUtils.equal with the
     * lookup field's type.
     */
    private String getJoinSqlCondition(JoinDefinition joinDefinition) {
        EntityField baseEntityField = joinDefinition.getBaseEntityField();
        EntityField joinEntityField = joinDefinition.getJoinLookupEntityField();
        List<String> conditionList = new ArrayList<>();
        conditionList.add(
                getJoinCondition(baseEntityField, joinDefinition.getBaseTableNumber(), joinEntityField, joinDefinition.getJoinTableNumber())
        );
        // With no extra mapping the single equality is returned and neither entity description is
        // loaded.
        if (MapUtils.isEmpty(joinDefinition.getAddlFieldMapping())) {
            return conditionList.get(0);
        }
        EntityDescription baseEntityDescription = CacheManager.getInstance().getEntityDescription(baseEntityField.getEntityTypeId());
        EntityDescription joinEntityDescription = CacheManager.getInstance().getEntityDescription(joinEntityField.getEntityTypeId());
        joinDefinition.getAddlFieldMapping().forEach((baseFieldName, lookupFieldName) -> {
            EntityField baseField = baseEntityDescription.getEntityField(baseFieldName);
            // The lookup side must exist (getEntityFieldOrThrowException) and must be a plain
            // FIELD source, or validation fails.
            EntityField lookupField = joinEntityDescription.getEntityFieldOrThrowException(lookupFieldName);
            ValidationUtils.validateTrue(FieldSourceType.FIELD.equals(lookupField.getSourceType()),
                    String.format("Addition join condition field %s can't be %s", lookupField.getFieldName(), lookupField.getSystemDataType()));
            if (baseField != null) {
                ValidationUtils.validateTrue(FieldSourceType.FIELD.equals(baseField.getSourceType()),
                        String.format("Addition join condition field %s can't be %s", lookupField.getFieldName(), lookupField.getSystemDataType()));
                conditionList.add(
                        getJoinCondition(baseField, joinDefinition.getBaseTableNumber(), lookupField, joinDefinition.getJoinTableNumber())
                );
            } else {
                String condition = QueryBuilderHelper.getSqlFieldNameWithTableAlias(lookupField, joinDefinition.getJoinTableNumber());
                if (CodeExecutorUtils.isCodeLine(baseFieldName)) {
                    condition = condition + "=" + JavaInterpreter.evalCodeLine(baseFieldName);
                } else {
                    condition = SQLUtils.equal(condition, lookupField.getSystemDataType(), baseFieldName);
                }
                conditionList.add(condition);
            }
        });
        return CommonUtils.join(conditionList, " and ");
    }

    /**
     * Both fields must have the same SystemDataType or a ValidationException is thrown. Each side
     * is wrapped by appendCaseConvertor for its type, so both columns are compared in the same
     * converted form.
     */
    private String getJoinCondition(EntityField baseEntityField, Integer baseTableNumber,
                                    EntityField joinEntityField, Integer joinTableNumber) {
        if (baseEntityField.getSystemDataType() != joinEntityField.getSystemDataType()) {
            throw new ValidationException("Невозможно выполнить соединение таблиц: Тип данных "
                    + baseEntityField.getSystemDataType()
                    + " поля " + baseEntityField.getFieldName()
                    + " таблицы " + baseEntityField.getEntityTypeId()
                    + " не совпадает с типом данных "
                    + joinEntityField.getSystemDataType()
                    + " поля " + joinEntityField.getFieldName()
                    + " таблицы " + joinEntityField.getEntityTypeId()
            );
        }
        return QueryBuilderHelper.appendCaseConvertor(QueryBuilderHelper.getSqlFieldNameWithTableAlias(baseEntityField,
                baseTableNumber), baseEntityField.getSystemDataType())
                + "=" +
                QueryBuilderHelper.appendCaseConvertor(QueryBuilderHelper.getSqlFieldNameWithTableAlias(joinEntityField,
                        joinTableNumber), joinEntityField.getSystemDataType());
    }

    /**
     * Returns a single-aggregate query, taking getSelectFields().get(0) as the aggregate
     * expression. QUERY source types are handled by getAggregateFunctionQuerySql, and a null
     * description throws IllegalArgumentException unless a native query is set.
     */
    public String getAggregateFunctionQuery() {
        if (useNativeQuery) {
            return sqlQuery;
        }
        if (eDescription == null) {
            throw new IllegalArgumentException(ENTITY_DESCRIPTION_NOT_FOUND);
        }
        if (eDescription.isQuerySourceType()) {
            return getAggregateFunctionQuerySql();
        }

        // getSelectFields can also append order-by, display and complex-format fields, so this
        // relies on the aggregate expression coming first in that list.
        String aggregateFunction = getSelectFields().get(0);
        StringBuilder sb = new StringBuilder("SELECT ").append(aggregateFunction)
                .append("\n FROM ").append(QueryBuilderHelper.createLeftJoinQuery(eDescription, 0));
        if (!CommonUtils.isEmpty(whereQueryParts)) {
            // The where text is normalized before getJoinPart is appended, because normalizing
            // arrow chains is what registers their joins. Joins are only emitted when there is a
            // where part, and no GROUP BY is added on this path.
            String wherePart = "\n WHERE " + normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(whereQueryParts));
            sb.append(getJoinPart());
            sb.append(wherePart);
        }
        return resolveQueryParameters(sb.toString());
    }

    /**
     * Wraps the description's SQL as a subquery aliased by getTableAlias(entityTypeId, 0, 0), then
     * adds the normalized where and group-by parts. Registered joins are not appended here.
     */
    public String getAggregateFunctionQuerySql() {
        if (useNativeQuery) {
            return sqlQuery;
        }
        if (eDescription == null) {
            throw new IllegalArgumentException(ENTITY_DESCRIPTION_NOT_FOUND);
        }
        String aggregateFunction = getSelectFields().get(0);
        StringBuilder sb = new StringBuilder("SELECT ").append(aggregateFunction)
                .append("\n FROM ").append("(").append(eDescription.getSqlQuery()).append(") as ")
                .append(QueryBuilderHelper.getTableAlias(eDescription.getEntityTypeId(), 0, 0));
        if (!CommonUtils.isEmpty(whereQueryParts)) {
            sb.append("\n WHERE ").append(normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(whereQueryParts)));
        }

        if (groupByQuery != null && !groupByQuery.isEmpty()) {
            sb.append("\n GROUP BY ").append(normalizeQueryFieldNames(groupByQuery));
        }
        return resolveQueryParameters(sb.toString());
    }

    /**
     * Built by whichever builder implementation QueryBuilderFactory selects for this instance,
     * which receives this builder as its input.
     */
    public String getCountQuery() {
        return QueryBuilderFactory.getQueryBuilderInstance(this).getCountQuery(this);
    }

    public String getIsExistQuery() {
        return QueryBuilderFactory.getQueryBuilderInstance(this).getIsExistQuery(this);
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public boolean isIgnoreOrderBy() {
        return ignoreOrderBy;
    }

    public void setIgnoreOrderBy(boolean ignoreOrderBy) {
        this.ignoreOrderBy = ignoreOrderBy;
    }

    public EntityDescription getEntityDescription() {
        return eDescription;
    }

    public Integer getWorkspaceId() {
        // With no entity description the workspace comes from ContextUtils.
        return Optional.ofNullable(eDescription)
                .map(EntityDescription::getWorkspaceId)
                .orElse(ContextUtils.getWorkspaceId());
    }

    public String getGroupByQuery() {
        return groupByQuery;
    }

    public Map<String, String> getPartitionAliasMap() {
        return partitionAliasMap;
    }

    public void setPartitionAliasMap(Map<String, String> partitionAliasMap) {
        this.partitionAliasMap = partitionAliasMap;
    }

    public JoinDefinition getJoinDefinition(String joinKey) {
        return joinDefinitionMap.get(joinKey);
    }

    public Map<String, String> getJoinedFields() {
        return joinedFieldList;
    }

    /**
     * Same keys as getJoinedFields with double quotes removed.
     */
    public List<String> getJoinedFieldKeys() {
        return joinedFieldList.keySet().stream()
                .map(fieldName -> fieldName.replace("\"", ""))
                .collect(Collectors.toList());
    }

    public Map<String, String> getCalculatedFields() {
        return calculatedFieldList;
    }

    /**
     * registerJoin depends on this throwing IllegalArgumentException when the prefix join of a
     * longer key was not registered yet.
     */
    public Integer getJoinTableNumber(String joinKey) {
        JoinDefinition jd = getJoinDefinition(joinKey);
        if (jd != null) {
            return jd.getJoinTableNumber();
        }
        throw new IllegalArgumentException("JoinDefinition no found for field: " + joinKey);
    }

    public String getOrderByQuery() {
        // Renders the raw order statements as stored, without the SQL field normalization that the
        // partition path applies.
        return OrderStatementFactory.joinOrderStatements(eDescription, orderStatements);
    }

    public String getQuery() {
        return QueryBuilderFactory.getQueryBuilderInstance(this).getQuery(this);
    }

    public Boolean isReadOnlyQuery() {
        // A query counts as writable only when all of these hold: not native, a description exists
        // and is not read-only, the type is DEFAULT, and the field list came from
        // initSelectFieldsByEntityDescription.
        return useNativeQuery || getEntityDescription() == null || getEntityDescription().isReadOnly()
                || queryType != QueryType.DEFAULT || !isAllFieldsQuery;
    }

    /**
     * Fails with ValidationException when no SQL select expressions were produced, quoting the
     * requested names and the table.
     */
    void validateSqlQueryParts() {
        if (MapUtils.isEmpty(sqlSelectFields)) {
            throw new ValidationException("select sqlFields are empty. Check passed fieldNames=" + selectFields + " and tableName='" + eDescription.getTableName() + "' in QueryUtils API.");
        }
    }

    /**
     * Builds the window-function select columns for n partition fields in n + 1 levels, fPos =
     * 0..n. Level fPos partitions by the first fPos fields and orders by the rest. For fields [A,
     * B]: level 0 has no partition and orders by A, B; level 1 partitions by A and orders by B;
     * level 2 partitions by A, B. Each level adds _$_group_size, _$_group_row and one windowed
     * column per active aggregation.
     */
    private Map<String, String> getPartitionQueryFields() {
        Map<String, String> queryFields = new LinkedHashMap<>();

        List<EntityField> partByEntityFields = CommonUtils.emptySub(partitionByFields, new ArrayList<>());  // partitionByFields могут быть пустыми, но агрегаты всё равно считаются
        for (int fPos = 0; fPos < partByEntityFields.size() + 1; fPos++) {
            // partition fields list
            List<String> partByFieldsSql = new ArrayList<>();
            List<String> partByFieldsNms = new ArrayList<>();
            List<OrderStatement> partitionOrderStatements = new ArrayList<>();

            // Partition expressions depend on the field kind: a linked field goes through join
            // normalization, a calculated field through its normalized definition, a DATETIME
            // format is truncated, a BOOLEAN is coalesced, and anything else is the aliased column
            // of table 0.
            for (int i = 0; i < fPos; i++) {
                EntityField eField = partByEntityFields.get(i);
                partByFieldsNms.add(eField.getFieldName());
                if (eField.isLinkedField()) {
                    partByFieldsSql.add(normalizeJoinQueryFields(eField.getLinkDefinition()));
                } else if (eField.isCalculatedField()) {
                    partByFieldsSql.add(normalizeQueryFieldNames(eField.getCalculationDefinition(), true));
                } else if (SystemDataType.DATETIME.equals(eField.getFieldFormat().getSystemDataType())) {
                    partByFieldsSql.add(QueryBuilderHelper.truncDateTime(eField, 0));
                } else if (SystemDataType.BOOLEAN.equals(eField.getSystemDataType())) {
                    partByFieldsSql.add(QueryBuilderHelper.coalesceBoolean(
                            QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0)));
                } else {
                    partByFieldsSql.add(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0));
                }
            }

            // Fields not yet partitioned at this level become the order, keeping the direction of
            // a matching existing SimpleOrder, or "asc" when there is none.
            for (int i = fPos; i < partByEntityFields.size(); i++) {
                EntityField eField = partByEntityFields.get(i);
                SimpleOrder fieldOrder = getRegularOrderStatement(eField.getFieldName());
                String fieldOrderDirection = Optional.ofNullable(fieldOrder).map(SimpleOrder::getDirection).orElse("asc");
                partitionOrderStatements.add(new SimpleOrder(eField.getFieldName(), fieldOrderDirection));
            }

            // partition order
            QueryBuilderHelper.addOrderStatements(partitionOrderStatements, orderStatements);

            // At level 0 the name list is empty and the tag is null, so level 0 columns keep the
            // bare keys _$_group_size and _$_group_row.
            String partFieldsTag = registerPartitionAlias(partByFieldsNms);
            String partFieldsSql = CommonUtils.join(partByFieldsSql, ", ");
            String orderBySql = "";
            if (!CommonUtils.isEmpty(partFieldsSql)) {
                partFieldsSql = "partition by " + partFieldsSql;
            }
            // For DISPLAY and DEFAULT_DISPLAY queries the order fields are swapped for lookup
            // display values through QueryBuilderHelper.
            if (doReplaceOrderByFieldsToLookupDisplayFields()) {
                partitionOrderStatements = QueryBuilderHelper.convertToDisplayValueOrderStatements(getDisplayId(), getEntityDescription(), partitionOrderStatements, !partByEntityFields.isEmpty());
            }
            if (!CommonUtils.isEmpty(partitionOrderStatements)) {
                // The key field is appended last as a tie-breaker, so row_number gives a stable
                // order among rows with equal sort values.
                if (getEntityDescription().getKeyFieldName() != null) {
                    partitionOrderStatements.add(new SimpleOrder(getEntityDescription().getKeyFieldName()));
                }

                List<OrderStatement> normalizedOrderStatements = getOrderStatementsWithNormalizedSqlFields(partitionOrderStatements);
                orderBySql = " order by " + OrderStatementFactory.joinOrderStatements(eDescription, normalizedOrderStatements);
            }

            StringBuilder countSb = new StringBuilder("count(1) over(").append(partFieldsSql).append(") as ")
                    .append("_$_group_size");
            StringBuilder rowNmSb = new StringBuilder("row_number() over(").append(partFieldsSql).append(orderBySql).append(")")
                    .append(" as ").append("_$_group_row");
            Map<String, StringBuilder> sbList = new LinkedHashMap<>();
            sbList.put("_$_group_size", countSb);
            sbList.put("_$_group_row", rowNmSb);

            // Each aggregation field resolves through the same linked, calculated or plain rules.
            // Inactive or unknown fields are skipped with a warning rather than failing the query.
            for (DisplayFieldAggregation saf : CommonUtils.emptySub(partitionByAggregates, new ArrayList<DisplayFieldAggregation>())) {
                EntityField aggEntityField = eDescription.getEntityField(saf.getFieldName());
                if (aggEntityField != null && aggEntityField.isActive()) {
                    String sqlFieldName;
                    if (aggEntityField.isLinkedField()) {
                        sqlFieldName = normalizeJoinQueryFields(aggEntityField.getLinkDefinition(), false);
                    } else if (aggEntityField.isCalculatedField()) {
                        sqlFieldName = normalizeQueryFieldNames(aggEntityField.getCalculationDefinition());
                    } else {
                        sqlFieldName = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eDescription.getEntityField(saf.getFieldName()), 0);
                    }
                    // For AVG, nulls are coalesced to 0 so they count as zeros in the average
                    // instead of being ignored by SQL's avg.
                    if (AggregateSqlFunction.AVG.getSqlFunction().equalsIgnoreCase(saf.getFunction())) {
                        sqlFieldName = "coalesce(" + sqlFieldName + ", 0)";
                    }
                    String alias = QueryBuilderHelper.getPagingGroupAggregationAliasName(saf);
                    StringBuilder sb = new StringBuilder(saf.getFunction()).append("(").append(sqlFieldName).append(") over(")
                            .append(partFieldsSql).append(") as ").append(alias);
                    sbList.put(alias, sb);
                } else {
                    log.warn(String.format("Aggregation Field '%s' disabled or not found for entity %s",
                            saf.getFieldName(), eDescription.getEntityTypeId()));
                }
            }
            // For levels above 0 the "$$" + tag suffix goes both on the map key and on the end of
            // the SQL alias, so columns from different levels never collide.
            sbList.forEach((k, v) -> {
                if (!CommonUtils.isEmpty(partFieldsTag)) {
                    v.append("$$").append(partFieldsTag);
                    queryFields.put(k + "$$" + partFieldsTag, v.toString());
                } else {
                    queryFields.put(k, v.toString());
                }
            });
        }
        return queryFields;
    }

    /**
     * Turns order field names into SQL for a window ORDER BY. Arrow names are normalized
     * case-sensitively, and other simple and case-when names go through
     * getPartitionSqlFieldNameWithTableAlias on table 0. A CaseWhenOrder keeps its values, data
     * type and nulls-first flag, and other statement types pass through unchanged.
     */
    private List<OrderStatement> getOrderStatementsWithNormalizedSqlFields(List<OrderStatement> inpOrderStatements) {
        List<OrderStatement> orderStatementList = new ArrayList<>();
        for (OrderStatement inpOrderStatement : inpOrderStatements) {
            if (inpOrderStatement instanceof SimpleOrder) {
                SimpleOrder simpleOrder = (SimpleOrder) inpOrderStatement;
                String orderFieldName = simpleOrder.getFieldName();
                if (orderFieldName.contains("->")) {
                    orderStatementList.add(new SimpleOrder(normalizeQueryFieldNames(orderFieldName, true),
                            simpleOrder.getDirection()));
                } else {
                    orderStatementList.add(new SimpleOrder(getPartitionSqlFieldNameWithTableAlias(simpleOrder.getFieldName(),
                            0, true), simpleOrder.getDirection()));
                }
            } else if (inpOrderStatement instanceof CaseWhenOrder) {
                CaseWhenOrder caseWhenOrder = (CaseWhenOrder) inpOrderStatement;
                orderStatementList.add(new CaseWhenOrder(getPartitionSqlFieldNameWithTableAlias(caseWhenOrder.getFieldName(),
                        0, true), caseWhenOrder.getValues(), caseWhenOrder.getDataType(), caseWhenOrder.isNullsFirst()));
            } else {
                orderStatementList.add(inpOrderStatement);
            }
        }
        return orderStatementList;
    }

    /**
     * Resolves in order: an entity field by name, then an arrow chain, then the generic token
     * normalizer on the given table counter.
     */
    private String getPartitionSqlFieldNameWithTableAlias(String fieldDefinition, int internalCounter, boolean useCaseSensitive) {
        EntityField entityField = getEntityDescription().getEntityField(fieldDefinition);
        if (entityField != null) {
            return getPartitionSqlFieldNameWithTableAlias(entityField, internalCounter, useCaseSensitive);
        }
        if (fieldDefinition.contains("->")) {
            return normalizeJoinQueryFields(fieldDefinition);
        }
        return normalizeQueryFieldNames(fieldDefinition, true, false, internalCounter);
    }

    private String getPartitionSqlFieldNameWithTableAlias(EntityField entityField, int internalCounter, boolean useCaseSensitive) {
        if (entityField.isLinkedField()) {
            return normalizeJoinQueryFields(entityField.getLinkDefinition());
        }
        if (entityField.isCalculatedField()) {
            return normalizeQueryFieldNames(entityField.getCalculationDefinition(), useCaseSensitive);
        }
        return QueryBuilderHelper.getSqlFieldNameWithTableAlias(entityField, internalCounter);
    }

    /**
     * Returns null for an empty list; otherwise the names are joined with "$" and registered, for
     * example [A, B] is registered as "A$B".
     */
    private String registerPartitionAlias(List<String> fieldNames) {
        if (CommonUtils.isEmpty(fieldNames)) {
            return null;
        }
        return QueryBuilderHelper.registerPartitionAlias(partitionAliasMap, CommonUtils.join(fieldNames, "$"));
    }

    /**
     * Replaces each known field name in simple orders with its SQL form. Calculated definitions
     * are wrapped in parentheses so the direction applies to the whole expression, while unknown
     * names and non-simple statements are kept as they are.
     */
    private List<OrderStatement> setOrderByStatementsSqlFields(List<OrderStatement> inpOrderStatements) {
        List<OrderStatement> newOrderStatements = new ArrayList<>();
        for (OrderStatement orderStatement : inpOrderStatements) {
            if (orderStatement instanceof SimpleOrder) {
                SimpleOrder simpleOrder = (SimpleOrder) orderStatement;
                EntityField entityField = getEntityDescription().getEntityField(simpleOrder.getFieldName());
                if (entityField != null) {
                    if (entityField.isLinkedField()) {
                        newOrderStatements.add(new SimpleOrder(normalizeJoinQueryFields(entityField.getLinkDefinition()), simpleOrder.getDirection()));
                    } else if (entityField.isCalculatedField()) {
                        newOrderStatements.add(new SimpleOrder(normalizeQueryFieldNames("(" + entityField.getCalculationDefinition() + ")", true), simpleOrder.getDirection()));
                    } else {
                        newOrderStatements.add(new SimpleOrder(QueryBuilderHelper.getSqlFieldNameWithTableAlias(entityField, 0), simpleOrder.getDirection()));
                    }
                } else {
                    newOrderStatements.add(orderStatement);
                }
            } else {
                newOrderStatements.add(orderStatement);
            }
        }
        return newOrderStatements;
    }

    /**
     * Does nothing when partition fields are skipped or when there are neither partition fields
     * nor aggregates. Level 0 of getPartitionQueryFields always yields the bare _$_group_row key,
     * so whenever columns are produced the order list is first reset to that row number before
     * updateOrderByQuery rebuilds it.
     */
    void addPartitionQueryFields() {
        if (skipPartitionFields) {
            return;
        }
        if (CommonUtils.isEmpty(partitionByFields) && CommonUtils.isEmpty(partitionByAggregates)) {
            return;
        }
        Map<String, String> partitionSqlFields = getPartitionQueryFields();

        if (!CommonUtils.isEmpty(partitionSqlFields)) {
            sqlSelectFields.putAll(partitionSqlFields);
            if (partitionSqlFields.containsKey("_$_group_row")) {
                orderStatements = Collections.singletonList(new SimpleOrder("_$_group_row"));
            }
        }
        updateOrderByQuery();
    }

    /**
     * Runs only when partition fields exist. It keeps the partition fields that have a matching
     * SimpleOrder in the current list, dropping their direction, merges through
     * QueryBuilderHelper.addOrderStatements, converts to display values for display query types,
     * and finally maps names to SQL expressions.
     */
    private void updateOrderByQuery() {
        if (CommonUtils.isEmpty(partitionByFields)) {
            return;
        }
        List<OrderStatement> newOrderStatements = new ArrayList<>();
        for (EntityField partField : partitionByFields) {
            SimpleOrder simpleOrder = getRegularOrderStatement(partField.getFieldName());
            if (simpleOrder != null) {
                newOrderStatements.add(new SimpleOrder(partField.getFieldName()));
            }
        }
        QueryBuilderHelper.addOrderStatements(newOrderStatements, orderStatements);
        final boolean replaceOrderByFields = doReplaceOrderByFieldsToLookupDisplayFields();
        orderStatements = replaceOrderByFields ? QueryBuilderHelper.convertToDisplayValueOrderStatements(getDisplayId(), getEntityDescription(),
                newOrderStatements, !findPartitionByFields().map(List::isEmpty).orElse(true)) : newOrderStatements;
        orderStatements = setOrderByStatementsSqlFields(orderStatements);
    }

    /**
     * Match is case-insensitive, and the first SimpleOrder wins; CaseWhenOrder and other statement
     * types are never returned.
     */
    private SimpleOrder getRegularOrderStatement(String fieldName) {
        for (OrderStatement orderStatement : orderStatements) {
            if (orderStatement instanceof SimpleOrder) {
                SimpleOrder simpleOrder = (SimpleOrder) orderStatement;
                if (fieldName.equalsIgnoreCase(simpleOrder.getFieldName())) {
                    return simpleOrder;
                }
            }
        }
        return null;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public boolean isSelectFieldsEmpty() {
        return CommonUtils.isEmpty(selectFields);
    }

    public boolean isJoinedFieldsEmpty() {
        return MapUtils.isEmpty(joinedFieldList);
    }

    /**
     * Computes and stores the select list as a side effect. In order, it can: take user display
     * fields when nothing is selected, add the display's default fields for non-DEFAULT types,
     * fall back to all entity fields, add every order field, and add complex-format companion
     * fields. It then converts names to system case and removes duplicates, so repeated calls do
     * not grow the list.
     */
    public List<String> getSelectFields() {
        if (displayId != null) {
            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
            if (CommonUtils.isEmpty(selectFields) && MapUtils.isEmpty(joinedFieldList)) {
                // setSelectFields here also clears joinedFieldList before refilling it from the
                // display settings.
                setSelectFields(dDescription.getUserSettingsDisplayFields());
            }
            if (queryType != QueryType.DEFAULT) {
                // для запросов с типом, отличным от DEFAULT, добавить defaultDisplayFields
                addSelectFields(dDescription.getDefaultDisplayFields());
            }
        }
        if (CommonUtils.isEmpty(selectFields) && MapUtils.isEmpty(joinedFieldList) && eDescription != null) {
            initSelectFieldsByEntityDescription(eDescription);
        }
        if (!CommonUtils.isEmpty(orderStatements)) {
            addSelectFields(orderStatements.stream().map(OrderStatement::getFieldName).collect(Collectors.toList()));
        }

        List<String> complexFields = Optional.ofNullable(eDescription)
                .map(EntityDescription::getComplexFormatFields)
                .orElse(new ArrayList<>());
        // For non-DEFAULT queries each selected or joined complex-format field also pulls in its
        // companion column named by EntityDescription.getComplexFieldName.
        if (queryType != QueryType.DEFAULT && !CommonUtils.isEmpty(complexFields)) {
            List<String> complexFormatFieldNames = complexFields.stream()
                    .filter(fieldName -> selectFields.contains(fieldName) || joinedFieldList.containsKey(fieldName))
                    .map(EntityDescription::getComplexFieldName)
                    .collect(Collectors.toList());
            addSelectFields(complexFormatFieldNames);
        }
        selectFields = selectFields.stream()
                .map(CommonUtils::toSystemCase)
                .distinct()
                .collect(Collectors.toList());

        return selectFields;
    }

    public List<String> getAllSelectedFields() {
        // Needs sqlSelectFields, which exists only after resetSqlParameters has run through
        // setContents.
        return new ArrayList<>(sqlSelectFields.keySet());
    }

    /**
     * Sends every non-virtual field to the plain, linked or calculated collection. Only the plain
     * names are sorted alphabetically; the linked and calculated maps keep field-list order.
     */
    private void initSelectFieldsByEntityDescription(EntityDescription entityDescription) {
        if (entityDescription == null) {
            throw new IllegalArgumentException("entityDescription is null");
        }
        entityDescription.getFieldList().values().stream()
                .filter(entityField -> !entityField.isVirtual())
                .forEach(entityField -> {
                    if (entityField.isLinkedField()) {
                        addLinkedField(entityField.getFieldName(), entityField.getLinkDefinition());
                    } else if (entityField.isCalculatedField()) {
                        addCalculatedField(entityField.getFieldName(), entityField.getCalculationDefinition());
                    } else {
                        addSelectField(entityField.getFieldName());
                    }
                });
        Collections.sort(selectFields);
        isAllFieldsQuery = true;
    }

    private void addSelectField(String fieldName) {
        // Names beginning with "$" are never selected.
        if (fieldName == null || fieldName.isEmpty() || fieldName.startsWith("$")) {
            return;
        }
        selectFields.add(fieldName);
    }

    /**
     * The definition must contain "->", otherwise IllegalArgumentException is thrown; a repeated
     * alias replaces the earlier definition.
     */
    private void addLinkedField(String fieldAlias, String fieldDefinition) {
        if (fieldAlias == null || fieldDefinition == null) {
            throw new IllegalArgumentException("can't register linked field with alias=" + fieldAlias + " and linkDefinition=" + fieldDefinition);
        }
        if (!fieldDefinition.contains("->")) {
            throw new IllegalArgumentException("can't register linked linkDefinition=" + fieldDefinition + " is not a linked field");
        }
        joinedFieldList.put(fieldAlias, fieldDefinition);
    }

    private void addCalculatedField(String fieldAlias, String fieldDefinition) {
        if (fieldAlias == null || fieldDefinition == null) {
            throw new IllegalArgumentException("can't register calculated field with alias=" + fieldAlias
                    + " and fieldDefinition=" + fieldDefinition);
        }
        calculatedFieldList.put(fieldAlias, fieldDefinition);
    }

    /**
     * Maps one token to SQL after converting it to system case. "true" becomes "1", "false"
     * becomes "0", and tokens not in physicalFieldMap (keywords, functions, binding names) come
     * back unchanged. A physical field becomes one of: an array marker plus the name, a joined
     * column, a calculated expression, or an aliased column that is plain, truncated or
     * case-converted.
     */
    private String getSqlFieldName(String potentialFieldName, boolean useCaseSensitive, boolean isWherePart, int internalCounter) {
        if (potentialFieldName == null || "".equals(potentialFieldName)) {
            return "";
        }
        potentialFieldName = CommonUtils.toSystemCase(potentialFieldName);
        if ("true".equals(potentialFieldName)) {
            return "1";
        }
        if ("false".equals(potentialFieldName)) {
            return "0";
        }
        if (physicalFieldMap.containsKey(potentialFieldName)) {
            EntityField eField = physicalFieldMap.get(potentialFieldName);
            if (eField.isArray()) {
                hasArrayFieldCondition = true;
                // Array fields are only marked here; normalizeArrayFields later swaps the marker
                // for an EXISTS subquery or an array-table column.
                return SQLConstants.ARRAY_FIELD_MARKER + potentialFieldName;
            } else if (eField.isLinkedField()) {
                return normalizeJoinQueryFields(eField.getLinkDefinition());
            } else if (eField.isCalculatedField()) {
                // A calculated definition is normalized case-sensitively except inside where
                // parts. There, in case-insensitive mode, the whole expression goes through
                // appendCaseConvertor; in every other case it is wrapped in parentheses.
                String normalized = normalizeQueryFieldNames(eField.getCalculationDefinition(), !isWherePart);
                if (isWherePart && Boolean.FALSE.equals(useCaseSensitive)) {
                    return QueryBuilderHelper.appendCaseConvertor(normalized, eField.getSystemDataType());
                } else {
                    return "(" + normalized + ")";
                }
            }
            if (useCaseSensitive) {
                return QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, internalCounter);
            }
            // DATETIME fields are truncated for every query type except DEFAULT; all other types
            // are wrapped in the case convertor for their data type.
            if (eField.getSystemDataType() == SystemDataType.DATETIME && !QueryType.DEFAULT.equals(queryType)) {
                return QueryBuilderHelper.truncDateTime(eField, internalCounter);
            } else {
                return QueryBuilderHelper.appendCaseConvertor(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, internalCounter), eField.getSystemDataType());
            }
        }
        return potentialFieldName;
    }

    public String getTableName() {
        return eDescription.getTableName();
    }

    /**
     * Returns the raw parts joined by AND, before field-name normalization, or "1=1" when there
     * are none.
     */
    public String getWhereQuery() {
        if (!CommonUtils.isEmpty(whereQueryParts)) {
            return SQLUtils.joinQueryPartsByAnd(whereQueryParts);
        }
        return "1=1";
    }

    public boolean ignoreArrayFields() {
        return skipArrayFields;
    }

    public void ignoreArrayFields(boolean isArrayFieldsIgnored) {
        this.skipArrayFields = isArrayFieldsIgnored;
    }

    /**
     * Rewrites array-field markers in two passes. For example, marker + "tags='x'" splits at the
     * first operator into field "tags" and condition "='x'". It becomes an EXISTS subquery on the
     * array table for the field's type, matching entity type, field name, value and the row's key.
     * Markers left without a condition become the array alias + ".FIELDVALUE".
     */
    private String normalizeArrayFields(final String sqlQuery) {
        String sqlQuery0 = sqlQuery;
        Matcher conditionalFieldsMatcher = QueryBuilderHelper.getArrayConditionFieldMatcher(sqlQuery0);
        // Each matcher walks the text as it was before the loop, and String.replace swaps every
        // occurrence of a matched fragment at once.
        while (conditionalFieldsMatcher.find()) {
            String queryCondition = conditionalFieldsMatcher.group(0);
            // regex result: ARRAY_FIELD_MARKER + FIELD_NAME + FIELD_CONDITION
            // position of the first condition operator (=!<>) or space
            final int idx = StringUtils.indexOfAny(queryCondition, "!=<> ".toCharArray());
            // An operator or space at position 0 leaves no field name, so that match is left
            // untouched.
            if (idx <= 0) {
                continue;
            }
            String fieldName = queryCondition.substring(0, idx).replace(" ", "").replace(SQLConstants.ARRAY_FIELD_MARKER, "");
            String fieldCondition = queryCondition.substring(idx);
            EntityField eField = eDescription.getEntityField(fieldName);
            final String subQuerySb = "EXISTS (SELECT 1 FROM " + SQLConstants.ARRAY_TABLE_MAP.get(eField.getSystemDataType()) + " sysarrtbl" +
                    " WHERE sysarrtbl.ENTITYTYPE_ID=" + eDescription.getEntityTypeId() +
                    " AND sysarrtbl.FIELD_NAME='" + fieldName + "' AND sysarrtbl.FIELD_VALUE" + fieldCondition +
                    " AND sysarrtbl.ENTITY_ID = " + QueryBuilderHelper.getSqlFieldNameWithTableAlias(eDescription.getKeyEntityField(), 0) + ")";
            sqlQuery0 = sqlQuery0.replace(queryCondition, subQuerySb);
        }

        Matcher otherMatcher = QueryBuilderHelper.getArrayFieldsMatcher(sqlQuery0);
        while (otherMatcher.find()) {
            String arrayField = otherMatcher.group(0);
            String fieldName = arrayField.replace(SQLConstants.ARRAY_FIELD_MARKER, "");
            String sqlFieldNameWithAlias = QueryBuilderHelper.getArrayFieldTableAlias(eDescription.getEntityTypeId(), fieldName);
            String replacement = sqlFieldNameWithAlias + ".FIELDVALUE";
            sqlQuery0 = sqlQuery0.replace(arrayField, replacement);
        }
        return sqlQuery0;
    }

    /**
     * Same marker replacement for an ORDER BY text; DEFAULT_DISPLAY queries sort on the
     * "__display_value" column of the array alias instead.
     */
    public String normalizeOrderArrayFields(final String orderByStatement) {
        String orderByStatement0 = orderByStatement;
        Matcher matcher = QueryBuilderHelper.getArrayFieldsMatcher(orderByStatement0);
        while (matcher.find()) {
            String arrayStatement = matcher.group(0);
            String fieldName = arrayStatement.replace(SQLConstants.ARRAY_FIELD_MARKER, "");
            String sqlFieldNameWithAlias = QueryBuilderHelper.getArrayFieldTableAlias(eDescription.getEntityTypeId(), fieldName);
            String replacement = sqlFieldNameWithAlias + ".FIELDVALUE";

            if (QueryType.DEFAULT_DISPLAY.equals(queryType)) {
                replacement += "__display_value";
            }
            orderByStatement0 = orderByStatement0.replace(arrayStatement, replacement);
        }
        return orderByStatement0;
    }

    private String normalizeJoinQueryFields(String inputQuery) {
        return normalizeJoinQueryFields(inputQuery, false);
    }

    /**
     * Replaces each identifier chain such as "client->region->name". It registers the chain's
     * joins, splits at the last arrow into join key "client->region" and field "name", and puts
     * the joined table's column in place of the chain. Native joins substitute their stored SQL.
     * The first segment ("client") is added to fieldsFromWherePart so its batch is counted.
     */
    private String normalizeJoinQueryFields(String inputQuery, boolean isCalculated, Set<String> fieldsFromWherePart) {
        if (inputQuery == null) {
            return inputQuery;
        }
        if (!inputQuery.contains("->")) {
            return inputQuery;
        }
        Pattern jfPattern = Pattern.compile("([A-Za-z0-9_]+)(->[A-Za-z0-9_]+)+");
        Matcher jfMatcher = jfPattern.matcher(inputQuery);
        while (jfMatcher.find()) {
            String joinChainString = jfMatcher.group(0);
            registerJoinChain(joinChainString);
            Pair<String, String> splitJChain = QueryBuilderHelper.getJoinKeyFieldPairByLast(joinChainString);
            JoinDefinition jd = getJoinDefinition(splitJChain.getKey());
            if (jd.isNativeSql()) {
                inputQuery = inputQuery.replace(joinChainString, jd.getSqlJoinPart());
            } else {
                EntityField joinEntityField = jd.getJoinEntityField(splitJChain.getValue());
                fieldsFromWherePart.add(QueryBuilderHelper.getJoinKeyFieldPairByFirst(splitJChain.getKey()).getKey());
                // isCalculated (passed as the case-sensitive flag by normalizeQueryFieldNames)
                // leaves the column bare; otherwise it is wrapped in the case convertor for its
                // type.
                String sqlJoinFieldName = isCalculated
                        ? QueryBuilderHelper.getSqlFieldNameWithTableAlias(joinEntityField, jd.getJoinTableNumber())
                        : QueryBuilderHelper.appendCaseConvertor(QueryBuilderHelper.getSqlFieldNameWithTableAlias(
                        joinEntityField, jd.getJoinTableNumber()), joinEntityField.getSystemDataType());
                inputQuery = inputQuery.replace(joinChainString, sqlJoinFieldName);
            }
        }
        return inputQuery;
    }

    private String normalizeJoinQueryFields(String inputQuery, boolean isCalculated) {
        return normalizeJoinQueryFields(inputQuery, isCalculated, new HashSet<>());
    }

    public String normalizeQueryFieldNames(String query) {
        return normalizeQueryFieldNames(query, false, false, 0);
    }

    public String normalizeQueryFieldNames(String query, boolean useCaseSensitive) {
        return normalizeQueryFieldNames(query, useCaseSensitive, false, 0);
    }

    /**
     * Main normalizer. It lower-cases unless case-sensitive, maps true/1=1 and false/0=1 to fixed
     * forms, resolves arrow chains, then scans characters and converts each identifier token. For
     * "amount>10 and name='Bob'", the tokens "amount", "and" and "name" go to getSqlFieldName,
     * while "10" and 'Bob' are copied unchanged. Batches are then recorded and array markers
     * expanded.
     */
    public String normalizeQueryFieldNames(final String query, boolean useCaseSensitive, boolean isWherePart, int internalCounter) {
        if (query == null) {
            return null;
        }
        String query0 = useCaseSensitive ? query : CommonUtils.toSystemCase(query);
        if ("true".equalsIgnoreCase(query0) || "1=1".equals(query0)) {
            return "1=1";
        }
        if ("false".equalsIgnoreCase(query0) || "0=1".equals(query0)) {
            return "0=1";
        }
        Set<String> fieldsFromWherePart = new HashSet<>();
        if (query0.contains("->")) {
            query0 = normalizeJoinQueryFields(query0, useCaseSensitive, fieldsFromWherePart);
        }
        boolean isPotentialField = true;
        StringBuilder newQuery = new StringBuilder();
        StringBuilder potentialField = new StringBuilder();
        for (char ch : query0.toCharArray()) {
            // если ch - не разделитель и не цифра, и поле ещё не начато
            if ("*-+/()!=>< ,.1234567890'\t\n\f\r".indexOf(ch) < 0 && isPotentialField && potentialField.length() == 0) {
                // начинаем набор новой field с ch
                potentialField.append(ch);

            } else {
                // если ch - не разделитель и идет набор field
                if ("*-+/()!=>< ,'\t\n\f\r".indexOf(ch) < 0 && isPotentialField && potentialField.length() > 0) {
                    // добавляем ch к собираемой field
                    potentialField.append(ch);
                } else {
                    // если ch - разделитель или isPotentialField = false
                    // если ранее была набрана field, то добавляем её в newQuery
                    if (isPotentialField && potentialField.length() > 0) {
                        // Unknown tokens are also collected here; getFieldBatch skips them with a
                        // debug log.
                        newQuery.append(getSqlFieldName(potentialField.toString(), useCaseSensitive, isWherePart, internalCounter));
                        fieldsFromWherePart.add(potentialField.toString());
                        potentialField = new StringBuilder();
                    }
                    // кавычка открывает или закрывает строковый литерал
                    if (ch == '\'') {
                        // A single quote toggles literal mode, so characters inside a quoted
                        // string never start a token and are copied as they are.
                        isPotentialField = !isPotentialField;
                    }
                    // добавляем ch в newQuery
                    newQuery.append(ch);
                }
            }
        }
        // если после цикла остается набор
        if (isPotentialField) {
            // A token still open at the end is flushed; an empty token yields "" from
            // getSqlFieldName and adds nothing.
            newQuery.append(getSqlFieldName(potentialField.toString(), useCaseSensitive, isWherePart, internalCounter));
            fieldsFromWherePart.add(potentialField.toString());
        }
        getFieldBatch(fieldsFromWherePart);
        if (hasArrayFieldCondition) {
            return normalizeArrayFields(newQuery.toString());
        }
        return newQuery.toString();
    }

    /**
     * Adds the raw stored column under its stored-value alias, but only when addStoredValues is
     * on.
     */
    void addStoredValueSelectField(EntityField entityField, int internalCounter) {
        if (addStoredValues) {
            String storedAlias = QueryBuilderHelper.getStoredValueFieldAlias(entityField);
            sqlSelectFields.put(storedAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(entityField, internalCounter, storedAlias));
        }
    }

    /**
     * With addDisplayValues on, adds the lookup display column of the given join under the display
     * alias built from the base alias.
     */
    void addDisplayValueSelectField(String baseFieldAlias, EntityField displayEField, Integer joinCounter) {
        if (!addDisplayValues) {
            return;
        }
        String displayAlias = QueryBuilderHelper.getDisplayValueFieldAlias(baseFieldAlias);
        String displaySelectField = QueryBuilderHelper.getSqlFieldNameWithTableAlias(displayEField, joinCounter);
        sqlSelectFields.put(displayAlias, QueryBuilderHelper.appendSqlAlias(displaySelectField, displayAlias));
    }

    /**
     * For fixed lookup lists the display value is built by createSqlLookupListReplace from the
     * column and lookupMap, not from a join.
     */
    void addDisplayValueSelectField(EntityField entityField, Map<String, String> lookupMap, Integer joinCounter) {
        if (!addDisplayValues) {
            return;
        }
        String displayAlias = QueryBuilderHelper.getDisplayValueFieldAlias(entityField);
        String caseStatement = QueryBuilderHelper.createSqlLookupListReplace(
                QueryBuilderHelper.getSqlFieldNameWithTableAlias(entityField, joinCounter),
                entityField.getSystemDataType(),
                lookupMap);
        sqlSelectFields.put(displayAlias, QueryBuilderHelper.appendSqlAlias(caseStatement, displayAlias));
    }

    /**
     * Same display alias as the other overloads, wrapping an already built SQL expression.
     */
    void addDisplayValueSelectField(String baseFieldAlias, String selectSqlField) {
        if (!addDisplayValues) {
            return;
        }
        String displayAlias = QueryBuilderHelper.getDisplayValueFieldAlias(baseFieldAlias);
        sqlSelectFields.put(displayAlias, QueryBuilderHelper.appendSqlAlias(selectSqlField, displayAlias));
    }

    /**
     * The lookup field named by the format must exist in the lookup description, or
     * getEntityFieldOrThrowException fails.
     */
    void registerJoin(String joinKey, EntityField eField, EntityDescription lookupEntityDescription, FieldFormat fieldFormat) {
        registerJoin(joinKey, eField,
                lookupEntityDescription.getEntityFieldOrThrowException(fieldFormat.getLookupField()),
                fieldFormat.getLookupFieldMapping());
    }

    void registerJoin(String joinKey, EntityField eField, EntityField jField, Map<String, String> addlFieldMapping) {
        registerJoin(joinKey, eField, jField, addlFieldMapping, false);
    }

    /**
     * The first registration of a key wins and later calls are ignored. The base table is 0 when
     * the field belongs to the main entity and is not linked; otherwise it is the join number of
     * the key before the last arrow, which must already be registered. Join numbers run 1, 2, 3 in
     * registration order: "client" gets 1, then "client->region" is based on table 1 and gets 2.
     */
    void registerJoin(String joinKey, EntityField eField, EntityField jField, Map<String, String> addlFieldMapping,
                      boolean isLinkedField) {
        joinKey = CommonUtils.toSystemCase(joinKey);
        if (!joinDefinitionMap.containsKey(joinKey)) {
            Integer baseTableNumber = 0;
            if (!CommonUtils.isSame(eField.getEntityTypeId(), eDescription.getEntityTypeId()) || isLinkedField) {
                Pair<String, String> jp = QueryBuilderHelper.getJoinKeyFieldPairByLast(joinKey);
                baseTableNumber = getJoinTableNumber(jp.getKey());
            }
            Integer joinNumber = joinDefinitionMap.size() + 1;
            JoinDefinition jd = new JoinDefinition(eField, baseTableNumber, jField, addlFieldMapping, joinNumber);
            joinDefinitionMap.put(joinKey, jd);
        }
    }

    /**
     * For "client->region->name" it registers "client" and then "client->region", following each
     * lookup format to the next entity. The last segment is a column, not a join. Any failure is
     * rethrown as ServerException naming the chain and the table, and a one-element chain only
     * checks that its field exists.
     */
    void registerJoinChain(String joinChainString) {
        joinChainString = CommonUtils.toSystemCase(joinChainString);
        try {
            List<String> joinChain = QueryBuilderHelper.getJoinChain(joinChainString);
            List<String> joinKeys = new ArrayList<>();
            String currentJoinKey = null;
            int joinChainLng = CommonUtils.size(joinChain);
            EntityField currentEntityField = eDescription.getEntityFieldOrThrowException(joinChain.get(0));
            for (int j = 1; j < joinChainLng; j++) {
                joinKeys.add(currentEntityField.getFieldName());
                String jjFieldName = joinChain.get(j);
                FieldFormat fFormat = currentEntityField.getFieldFormat();
                EntityDescription joinEntityDescription = fFormat.getLookupEntityDescription();
                currentJoinKey = CommonUtils.join(joinKeys, "->");
                registerJoin(currentJoinKey, currentEntityField,
                        joinEntityDescription.getEntityField(fFormat.getLookupField()),
                        fFormat.getLookupFieldMapping());
                currentEntityField = joinEntityDescription.getEntityField(jjFieldName);
            }
        } catch (Exception e) {
            throw new ServerException("Failed to process joinChain " + joinChainString +
                    " while building select from " + eDescription.getTableName() + ": " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Native joins are keyed by the raw field name, without the system-case conversion the other
     * overloads apply, and are numbered like the others.
     */
    void registerJoin(EntityField eField, String sqlJoinPart) {
        String joinKey = eField.getFieldName();
        if (!joinDefinitionMap.containsKey(joinKey)) {
            Integer joinNumber = joinDefinitionMap.size() + 1;
            JoinDefinition jd = new JoinDefinition(eField, joinNumber, sqlJoinPart);
            joinDefinitionMap.put(joinKey, jd);
        }
    }

    /**
     * Clears only the per-render SQL state; where parts, bindings, order statements and select
     * names are kept.
     */
    void resetSqlParameters() {
        sqlSelectFields = new LinkedHashMap<>();
        joinDefinitionMap = new LinkedHashMap<>();
        usedBatches = new HashSet<>();
    }

    /**
     * Display filter bindings are resolved before entity bindings, and only when display search
     * data was set.
     */
    private void setDisplayBindingParameters() {
        if (displaySearchFields != null) {
            if (displayId != null) {
                DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayId);
                resolveBindingParameters(displayDescription.getFilterQueryBindingParameters(), displaySearchFields);
            }
            resolveBindingParameters(eDescription.getQueryBindingParameters(), displaySearchFields);
        }
    }

    /**
     * A declared binding with no search value is still bound, to a TypedValue with null type and
     * value, so every name in the set gets a value.
     */
    private void resolveBindingParameters(Set<String> bindingNames, DisplaySearchFields displaySearchFields) {
        if (CommonUtils.isEmpty(bindingNames)) {
            return;
        }
        bindingNames.forEach(bindingName -> {
            TypedObject bindingValue = Optional.ofNullable(displaySearchFields.getTypedFieldValues())
                    .map(valueMap -> valueMap.get(bindingName))
                    .orElse(new TypedValue(null, null));
            addBinding(bindingName, bindingValue);
        });
    }

    /**
     * Binds display parameters first. "@" parameters are then filled from display search values,
     * or failing that from session variables, but only when some variable name appears after "@".
     * Finally every bracketed calculation token is replaced with its computed value.
     */
    String resolveQueryParameters(String query) {
        setDisplayBindingParameters();
        if (query.contains("@")) {
            if (displaySearchFields != null) {
                query = SQLUtils.resolveQueryParameters(query, displaySearchFields.getSearchFieldValues());
            } else if (Objects.nonNull(SessionContextHolder.getContext())) {
                Map<String, Object> environmentVars = SessionContextHolder.getContext().getMap();
                String finalQuery = query;
                if (environmentVars.keySet().stream().anyMatch(k -> StringUtils.containsIgnoreCase(finalQuery, "@" + k))) {
                    query = SQLUtils.resolveQueryParameters(query, environmentVars);
                }
            }
        }
        if (query.contains("[") && query.contains("]")) {
            List<String> calculationTokens = TokenUtils.getCalculationTokens(query);
            for (String calculationToken : calculationTokens) {
                String tokenValue = TokenUtils.getCalculatedTokenValue(calculationToken, null, null);
                query = StringUtils.replace(query, TokenUtils.makeToken(calculationToken), tokenValue);
            }
        }
        return query;
    }

    /**
     * The description and physicalFieldMap are set before getSelectFields, which reads them.
     * resetSqlParameters then discards joins and select SQL built against any earlier description;
     * a null description fails at getPhysicalFieldList.
     */
    private void setContents(EntityDescription eDescription) {
        this.eDescription = eDescription;
        this.physicalFieldMap = this.eDescription.getPhysicalFieldList();
        selectFields = getSelectFields();
        resetSqlParameters();
    }

    /**
     * displayId becomes null when the search fields carry no display description.
     */
    public void setDisplayData(DisplaySearchFields displaySearchFields) {
        displayId = Optional.ofNullable(displaySearchFields.getDisplayDescription())
                .map(DisplayDescription::getDisplayId).orElse(null);
        this.displaySearchFields = displaySearchFields;
    }

    @Deprecated
    public void setDisplayData(Integer displayId, Map<String, Object> displayQueryFieldValueMap) {
        this.displayId = displayId;
        // Without a display id the search fields are built from the value map alone.
        this.displaySearchFields = (displayId != null) ? new DisplaySearchFields(displayId, displayQueryFieldValueMap)
                : new DisplaySearchFields(displayQueryFieldValueMap);
    }

    public void setEntityDescription(EntityDescription eDescription) {
        setContents(eDescription);
    }

    public void setGroupByQuery(String groupByQuery) {
        this.groupByQuery = groupByQuery;
    }

    public void setOrderByQuery(String orderByQuery) {
        // Replaces the whole order list with the parsed statements, unlike setOrderByFields, which
        // appends.
        orderStatements = OrderStatementFactory.parseOrderByToOrderStatements(orderByQuery);
    }

    /**
     * @param orderByFields list of fields to order by.
     */
    public void setOrderByFields(List<String> orderByFields) {
        if (CommonUtils.isEmpty(orderByFields)) {
            return;
        }
        // Parses entries such as "name desc" into an ordered field-to-direction map and appends
        // them.
        setOrderByFields(QueryBuilderHelper.parseOrderQueryToLinkedHashMap(orderByFields));
    }

    /**
     * @param orderByMap - <field_name, direction> pair, directions - asc, desc
     */
    public void setOrderByFields(Map<String, String> orderByMap) {
        if (MapUtils.isEmpty(orderByMap)) {
            return;
        }
        orderByMap.forEach((fieldName, direction) -> orderStatements.add(new SimpleOrder(fieldName, direction)));
    }

    public void setOrderStatements(List<OrderStatement> orderStatements) {
        // Copies the list, so later changes by the caller do not affect this builder.
        this.orderStatements = new ArrayList<>(orderStatements);
    }

    public void addOrderStatement(OrderStatement orderStatement) {
        if (orderStatements == null) {
            orderStatements = new ArrayList<>();
        }
        orderStatements.add(orderStatement);
    }

    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }

    /**
     * Clears the plain and joined lists and then adds the new names; calculatedFieldList is not
     * cleared.
     */
    public void setSelectFields(final Collection<String> selectFields) {
        joinedFieldList = new LinkedHashMap<>();
        this.selectFields = new ArrayList<>();
        addSelectFields(selectFields);
    }

    private void addSelectFields(final Collection<String> selectFields) {
        // Goes through a HashSet, so duplicates are dropped and input order is not kept. Empty
        // names and names starting with "$" are skipped, known fields are sent by kind, and
        // unknown arrow names get an alias from getJoinedFieldSqlAlias.
        Set<String> inpFieldList = new HashSet<>(selectFields);
        inpFieldList.stream()
                .filter(inpField -> !CommonUtils.isEmpty(inpField) && !inpField.startsWith("$"))
                .forEach(inpField -> {
                    EntityField entityField;
                    if (eDescription != null && (entityField = eDescription.getEntityField(inpField)) != null) {
                        if (entityField.isLinkedField()) {
                            addLinkedField(entityField.getFieldName(), entityField.getLinkDefinition());
                        } else if (entityField.isCalculatedField()) {
                            addCalculatedField(entityField.getFieldName(), entityField.getCalculationDefinition());
                        } else {
                            addSelectField(entityField.getFieldName());
                        }
                    } else if (inpField.contains("->")) {
                        addLinkedField(QueryBuilderHelper.getJoinedFieldSqlAlias(inpField), inpField);
                    } else {
                        addSelectField(inpField);
                    }
                });
    }

    public void setSelectFields(String selectFieldsStr) {
        if (selectFieldsStr != null && !selectFieldsStr.isEmpty()) {
            // Removes spaces, turns semicolons into commas and collapses repeated commas, so "a;
            // b,,c" becomes "a,b,c". A bare "*" leaves the selection untouched.
            selectFieldsStr = selectFieldsStr.replaceAll(" +", "").replaceAll(";+", ",").replaceAll(",+", ",");
            if (!selectFieldsStr.equals("*")) {
                setSelectFields(Arrays.asList(selectFieldsStr.split(",")));
            }
        }
    }

    /**
     * From here on the aggregate query methods return this SQL and bindings are stored
     * unnormalized.
     */
    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
        useNativeQuery = true;
    }

    public void setTableName(Integer entityTypeId) {
        setContents(CacheManager.getInstance().getEntityDescription(entityTypeId));
    }

    public void setTableName(String tableName) {
        setContents(CacheManager.getInstance().getEntityDescription(tableName));
    }

    public void setTextQuery(Map<String, String> textFieldMap) {
        for (Map.Entry<String, String> textField : textFieldMap.entrySet()) {
            setTextQuery(textField.getKey(), textField.getValue());
        }
    }

    /**
     * The text is prepared first and recorded only if TextSearchEngine.isSearchable accepts it, so
     * non-searchable input is silently ignored.
     */
    public void setTextQuery(String fieldName, String text) {
        text = TextUtils.prepareTextForSearch(text);
        if (TextSearchEngine.isSearchable(text)) {
            textSearchQuery.addFieldText(fieldName, text);
        }
    }

    public void setTextQuery(String text) {
        text = TextUtils.prepareTextForSearch(text);
        if (TextSearchEngine.isSearchable(text)) {
            textSearchQuery.setSearchPhrase(text);
        }
    }

    /**
     * Appends a condition through andWhere rather than replacing earlier ones.
     */
    public void setWhereQuery(String whereQuery) {
        andWhere(whereQuery);
    }

    /**
     * Binds the Integer as given to ":id"; a second call adds the same condition again and
     * replaces the "id" binding.
     */
    public void setWhereIdQuery(Integer id) {
        if (id == null) {
            throw new IllegalArgumentException("setWhereIdQuery: id can't be null");
        }
        EntityField keyField = eDescription.getKeyEntityField();
        if (keyField == null) {
            throw new IllegalArgumentException("setWhereIdQuery: Key field not found for entitytype " + eDescription.getSignature());
        }
        andWhere(keyField.getFieldName() + "=:id");
        addBinding("id", id);
    }

    public void setWhereIdQuery(Object id) {
        if (id == null) {
            throw new IllegalArgumentException("setWhereIdQuery: id can't be null");
        }
        EntityField keyField = eDescription.getKeyEntityField();
        if (keyField == null) {
            throw new IllegalArgumentException("setWhereIdQuery: Key field not found for entitytype " + eDescription.getSignature());
        }
        // String keys are compared with lower(:id), and the bound value is typed with the key
        // field's data type.
        if (SystemDataType.STRING.equals(keyField.getSystemDataType())) {
            andWhere(keyField.getFieldName() + "=lower(:id)");
        } else {
            andWhere(keyField.getFieldName() + "=:id");
        }
        addBinding("id", new TypedValue(keyField.getSystemDataType(), id));
    }

    public void setWhereIdsQuery(Collection<Integer> ids) {
        // Rejects both null and empty collections, since addBinding would refuse an empty
        // collection anyway.
        if (CommonUtils.isEmpty(ids)) {
            throw new IllegalArgumentException("setWhereIdsQuery: ids can't be null");
        }
        EntityField keyField = eDescription.getKeyEntityField();
        if (keyField == null) {
            throw new IllegalArgumentException("setWhereIdsQuery: Key field not found for entitytype " + eDescription.getSignature());
        }
        andWhere(keyField.getFieldName() + " in (:_ids)");
        addBinding("_ids", ids);
    }

    public void setWhereShortNameQuery(String shortName) {
        if (shortName == null || shortName.isEmpty()) {
            throw new IllegalArgumentException("setWhereShortNameQuery: shortName can't be null");
        }
        // Uses the fixed field name "shortName" and binding name "_srt_name".
        andWhere("shortName=:_srt_name");
        addBinding("_srt_name", shortName);
    }

    public void setWhereShortNamesQuery(Collection<String> shortNames) {
        if (shortNames == null || shortNames.isEmpty()) {
            throw new IllegalArgumentException("setWhereShortNamesQuery: shortName can't be null");
        }
        andWhere("shortName in (:_srt_names)");
        addBinding("_srt_names", CastUtils.toTypedBingingArray(shortNames, SystemDataType.STRING));
    }

    /**
     * The field must exist or getEntityFieldOrThrowException fails. Values are bound as a typed
     * array under "_" + system-case name + "_array", for example "_code_array" for field "code".
     */
    public <T> void setInQuery(String fieldName, Collection<T> values) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("setInQuery: fieldName can't be null");
        }
        EntityField entityField = getEntityDescription().getEntityFieldOrThrowException(fieldName);
        String bindingName = "_" + CommonUtils.toSystemCase(fieldName) + "_array";
        andWhere(fieldName + " in (:" + bindingName + ")");
        addBinding(bindingName, CastUtils.toTypedBingingArray(values, entityField.getSystemDataType()));
    }

    public Boolean useNativeQuery() {
        return useNativeQuery;
    }

    /**
     * Native SQL is treated as case-sensitive; built queries as case-insensitive.
     */
    public boolean isCaseInsensitive() {
        return !useNativeQuery;
    }

    /**
     * Always leaves a non-null list, even for null input, so
     * setDefaultSettingsByDisplayDescription will not fill it afterwards. Unknown or inactive
     * fields are dropped with a warning.
     */
    public void setPartitionByFields(List<String> groupByFields) {
        partitionByFields = new ArrayList<>();
        if (groupByFields == null) {
            return;
        }
        for (String fieldName : groupByFields) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField != null && eField.isActive()) {
                partitionByFields.add(eField);
            } else {
                log.warn("GroupByField with name '" + fieldName + "' not registered in EntityType " + eDescription.getSignature()
                        + ". Field has been removed from groupBy fields.");
            }
        }
    }

    public void setPartitionByAggregates(List<DisplayFieldAggregation> aggregateFunctions) {
        partitionByAggregates = aggregateFunctions;
    }

    public void setDistinctField(String fieldName) {
        // Stored in system case; rendered by buildDistinctPart.
        this.distinctFields.add(CommonUtils.toSystemCase(fieldName));
    }

    /**
     * Passes the base join column, the display column in the joined table, the optional icon
     * column (or "" when the format has none), the display type and the alias to the helper.
     */
    String appendDisplayValue(JoinDefinition joinDefinition, EntityField displayEField, FieldFormat fFormat,
                              EntityDescription lookupEntityDescription,
                              String fieldAlias) {
        return QueryBuilderHelper.appendDisplayValue(
                QueryBuilderHelper.getSqlFieldNameWithTableAlias(joinDefinition.getBaseEntityField(), joinDefinition.getBaseTableNumber()),
                QueryBuilderHelper.getSqlFieldNameWithTableAlias(displayEField, joinDefinition.getJoinTableNumber()),
                fFormat.getLookupFieldIcon()
                        .map(lookupEntityDescription::getEntityField)
                        .map(field -> QueryBuilderHelper.getSqlFieldNameWithTableAlias(field, joinDefinition.getJoinTableNumber()))
                        .orElse(""),
                displayEField.getSystemDataType(), fieldAlias);
    }

    /**
     * Fills only what is still unset: order when the list is empty, and grouping and aggregations
     * when they are null.
     */
    void setDefaultSettingsByDisplayDescription() {
        if (displayId != null) {
            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
            if (CommonUtils.isEmpty(orderStatements)) {
                setOrderByQuery(CommonUtils.join(dDescription.getUserSettingsOrderByFields(), ", "));
            }
            if (partitionByFields == null) {
                setPartitionByFields(dDescription.getUserSettingsGroupByFields());
            }
            if (partitionByAggregates == null) {
                setPartitionByAggregates(dDescription.getFieldAggregations());
            }
        }
    }

    /**
     * Replaces any earlier value for the name. Empty collections are rejected because an IN list
     * cannot be empty, and values are normalized except for native queries.
     */
    public void addBinding(String fieldName, Object value) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("binding fieldName can't be null");
        }
        if (value instanceof Collection && ((Collection) value).isEmpty()) {
            throw new IllegalArgumentException("binding value can't be empty collection (fieldName=" + fieldName + ")");
        }
        bindingMap.put(fieldName, useNativeQuery() ? value : QueryBuilderHelper.normalizeBindingValue(value));
    }

    /**
     * Takes the calculation definition for calculated display fields and the link definition for
     * the rest.
     */
    String normalizeArrowTypeFieldDefinition(String joinKey, EntityField lookupEFieldDisplay, EntityDescription lookupEntityDescription) {
        String arrowDefinition = lookupEFieldDisplay.isCalculatedField()
                ? lookupEFieldDisplay.getCalculationDefinition()
                : lookupEFieldDisplay.getLinkDefinition();
        return normalizeArrowTypeFieldDefinition(joinKey, arrowDefinition, lookupEntityDescription);
    }

    /**
     * Rewrites a definition written against the lookup entity into chains from the base entity.
     * With join key "client" and lookup fields name and code, "name || code" becomes "client->name
     * || client->code". Names already after "->" or "." are not matched. A temporary key is
     * inserted and swapped for joinKey at the end, and more than 100 insertions for one field
     * throw ServerException.
     */
    private String normalizeArrowTypeFieldDefinition(String joinKey, String arrowDefinition, EntityDescription lookupEntityDescription) {
        String tmpJoinKey = joinKey + "__" + CommonUtils.randString(6);
        for (String lookingField : lookupEntityDescription.getFieldList().keySet()) {
            Pattern pattern = Pattern.compile(String.format("^%1$s\\W?|^%1$s$|[^\\w.](?<!->)%1$s\\W|[^\\w.](?<!->)%1$s$", lookingField));
            Matcher matcher = pattern.matcher(arrowDefinition);
            int start = -1;
            int count = 0;
            for (boolean isFound = matcher.find(); isFound && start < matcher.start()
                    || (isFound && count > 0 && matcher.find(matcher.end() - "->".length())); isFound = matcher.find()) {
                start = matcher.start() == 0 ? 0 : matcher.start() + 1;
                arrowDefinition = arrowDefinition.substring(0, start) + tmpJoinKey + "->" + arrowDefinition.substring(start);
                matcher = pattern.matcher(arrowDefinition);
                if (++count > 100) {
                    throw new ServerException("regex  ^%1$s\\W?|^%1$s$|[^\\w.](?<!->)%1$s\\W|[^\\w.](?<!->)%1$s$ iterations limit 100 exceeded for arrowDefinition= "
                            + arrowDefinition + " and lookingField=" + lookingField);
                }
            }
        }
        arrowDefinition = arrowDefinition.replace(tmpJoinKey, joinKey);
        return arrowDefinition;
    }

    boolean doReplaceOrderByFieldsToLookupDisplayFields() {
        // True for DISPLAY and DEFAULT_DISPLAY, the two types whose order uses lookup display
        // values.
        return QueryType.DEFAULT_DISPLAY.equals(queryType) ||
                QueryType.DISPLAY.equals(queryType);
    }

    public boolean containsComboboxDouble() {
        return containsComboboxDouble;
    }

    /**
     * Once a lookup list (with or without icon) of type DOUBLE is seen, the flag stays set for
     * this builder.
     */
    public void checkDoubleCombobox(FieldFormat fieldFormat) {
        if ((fieldFormat.isLookupList() ||
                fieldFormat.isLookupListWithIcon()) &&
                fieldFormat.getSystemDataType().equals(SystemDataType.DOUBLE)) {
            containsComboboxDouble = true;
        }
    }

    /**
     * Returns "" without distinct fields or an entity description; otherwise the fields are
     * normalized case-sensitively into a PostgreSQL "distinct on (...)" clause.
     */
    String buildDistinctPart() {
        if (distinctFields.isEmpty()) {
            return "";
        }
        if (CommonUtils.isEmpty(eDescription)) {
            return "";
        }
        return String.format(" distinct on (%s) ", normalizeQueryFieldNames(String.join(", ", distinctFields), true));
    }

    /**
     * Returns true when there is no text search. It returns false when the search finds no ids, so
     * the caller can skip the query. Otherwise it adds an id IN filter and a CaseWhenOrder over
     * the key with the found ids, and clears the text query so a second call does nothing.
     */
    boolean preProcessTextQuery() {
        if (textSearchQuery == null || textSearchQuery.isEmpty()) {
            return true;
        }
        TextIndexSearcher textSearcher = TextIndexSearcherFactory.getIndexSearcher();
        List<Integer> ids = textSearcher.searchIds(getTableName(), textSearchQuery);
        if (CommonUtils.isEmpty(ids)) {
            return false;
        }
        EntityField keyField = getEntityDescription().getKeyEntityField();
        textSearchQuery = new TextSearchQuery();
        setWhereIdsQuery(ids);
        addOrderStatement(new CaseWhenOrder(keyField.getFieldName(), ids, keyField.getSystemDataType()));
        return true;
    }

    public Optional<List<EntityField>> findPartitionByFields() {
        // Empty Optional means partition fields were never set, as opposed to set to an empty
        // list.
        return Optional.ofNullable(partitionByFields);
    }
}
