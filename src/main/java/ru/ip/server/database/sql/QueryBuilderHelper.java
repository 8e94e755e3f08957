/*
 * Builds SQL text fragments and small query pieces for the entity query layer: table and column
 * aliases, value-and-display CASE expressions, string_agg subqueries over the per-type array
 * tables, left joins across an entity's batch tables, query-by-example where parts, and order
 * statements rewritten to sort by display values. Column references all come from getTableAlias,
 * whose pattern is e{entityTypeId}b{batch}i{internalCounter}, so a join built with a given counter
 * must be paired with field references built with the same counter. Most lookup subqueries use
 * counter 0 on both sides. Calculated and linked fields are expanded by loading their entity
 * description from CacheManager and normalizing the definition through QueryBuilder. The class
 * keeps no mutable state, so its methods can be called in any order.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.SQLConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.database.sql.model.CaseWhenOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.FieldSourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.presentation.DisplayListGrouping;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Static-only helper; the only field is a constant regex format string.
 */
public class QueryBuilderHelper {

    /**
     * Format pattern (%1$s = field name) matching a field name that is not part of a dotted
     * or arrow-joined reference.
     */
    public static final String LOOKUP_ARROW_NORMALIZE_REGEX = "^%1$s\\W?|^%1$s$|[^\\w.](?<!->)%1$s\\W|[^\\w.](?<!->)%1$s$";


    /**
     * Private constructor so the helper cannot be instantiated.
     */
    private QueryBuilderHelper() {
    }

    /**
     * Sets the query type and the array-field flag on a fresh QueryBuilder before calling
     * getQuery, which produces the returned SQL; ignoreArrayFields is passed through unchanged as
     * a Boolean.
     */
    public static String getDefaultBaseQuery(final EntityDescription eDescription, final Boolean ignoreArrayFields) {

        final QueryBuilder qb = new QueryBuilder(eDescription);
        qb.setQueryType(QueryType.DEFAULT);

        qb.ignoreArrayFields(ignoreArrayFields);

        return qb.getQuery();
    }

    /**
     * Creates a new QueryBuilder for each call and passes both boolean options as false.
     * internalCounter picks the alias suffix that the rewritten field references will use.
     * getSqlFieldNameWithTableAlias relies on this to turn calculated and link definitions into
     * table-aliased SQL.
     */
    public static String normalizeQueryFieldNames(final EntityDescription entityDescription, final String query, final int internalCounter) {
        QueryBuilder qb = new QueryBuilder(entityDescription);
        return qb.normalizeQueryFieldNames(query, false, false, internalCounter);
    }

    /**
     * Wraps baseQuery as the subquery __base_qry and returns one row per distinct combination of
     * the group fields. Each row carries the group's count under countAlias and the smallest
     * _$_group_row as min_group_row, so baseQuery must expose a _$_group_row column. Sorting by
     * min_group_row lists groups in the order of their first row. Example: fields [a, b] and alias
     * cnt give "select __base_qry.a, __base_qry.b, min(_$_group_row) min_group_row, count(*) cnt
     * ... group by __base_qry.a, __base_qry.b order by min_group_row". The select list expects at
     * least one field.
     */
    public static String generateGroupCountQuery(List<String> groupByFields, String countAlias, String baseQuery) {
        final String minGroupRowField = "min_group_row";
        String selectFields = groupByFields.stream()
                .map(fieldName -> "__base_qry" + "." + fieldName)
                .collect(Collectors.joining(", "));
        return "select " + selectFields + ", min(" + "_$_group_row" + ")"
                + " " + minGroupRowField + ", count(*)"
                + " " + countAlias
                + "\n from (\n" + baseQuery
                + "\n) " + "__base_qry"
                + "\n group by " + selectFields
                + " order by " + minGroupRowField;
    }

    /**
     * Builds the alias of the per-group size column from the partition fields joined with "$". For
     * example, [a, b] gives "_$_group_size$$a$b".
     */
    public static String getPagingGroupSizeAliasName(List<String> partitionBy) {
        return "_$_group_size" + "$$" + CommonUtils.join(partitionBy, "$");
    }

    /**
     * The check is strictly less-than, so a name whose length equals MAX_SQL_NAME_LNG is already
     * replaced. A long name becomes its positive hash framed by _s_a_ and _e_a_, which keeps the
     * alias short whatever the field list. A short name is used as the alias unchanged.
     */
    public static String getPartitionAliasName(String partitionJoinedFieldNames) {
        if (partitionJoinedFieldNames.length() < SQLConstants.MAX_SQL_NAME_LNG) {
            return partitionJoinedFieldNames;
        }
        return "_s_a_" + CommonUtils.getPositiveHash(partitionJoinedFieldNames) + "_e_a_";
    }

    /**
     * Registers the partition alias so that group break fields can be built from it later
     */
    public static String registerPartitionAlias(Map<String, String> partitionAliasMap, String partitionJoinedFieldNames) {
        // Records the mapping from alias back to the joined field names, so a hashed alias can
        // still be resolved to its fields. Registering the same names again overwrites the entry
        // with the same value.
        String partitionAlias = getPartitionAliasName(partitionJoinedFieldNames);
        partitionAliasMap.put(partitionAlias, partitionJoinedFieldNames);
        return partitionAlias;
    }

    /**
     * Builds the alias from the function's string form and the field name. For example, function F
     * on field price gives "_$_group_F$$price".
     */
    public static String getPagingGroupAggregationAliasName(DisplayFieldAggregation fieldAggregation) {
        return "_$_group_" + fieldAggregation.getFunction() + "$$" + fieldAggregation.getFieldName();
    }

    /**
     * Same as the four-argument form without the extra display column.
     */
    public static String getGroupConcatSubQueryDefault(Integer entityTypeId,
                                                       String fieldName,
                                                       SystemDataType sdp) {
        return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp, false);
    }

    /**
     * Produces a subquery with one row per ENTITY_ID, where every stored value of the array field
     * is concatenated with the "@#@" separator. The array table is chosen by data type. When
     * appendDisplayField is true, the values are ordered and a second, identical aggregate is
     * emitted as FIELDVALUE__display_value. Callers that expect a display column then get the raw
     * values in it.
     */
    public static String getGroupConcatSubQueryDefault(Integer entityTypeId,
                                                       String fieldName,
                                                       SystemDataType sdp, boolean appendDisplayField) {
        StringBuilder sb = new StringBuilder();
        // A data type with no array table throws here, so the method never emits a FROM clause
        // without a table.
        String arraySqlTableName = SQLConstants.ARRAY_TABLE_MAP.get(sdp);
        if (arraySqlTableName == null) {
            throw new ServerException("can't find sqlTableName for array entity field " + fieldName + " (entityTypeId=" + entityTypeId + ") with dataType " + sdp);
        }
        // CONCAT with a single argument turns the value into text, as string_agg needs. The
        // trailing fragment closes the separator literal; the ORDER BY is added only when a
        // display column is requested.
        sb.append("SELECT ").append("string_agg(CONCAT(atbl.FIELD_VALUE), '").append("@#@")
            .append(appendDisplayField ? "' order by atbl.FIELD_VALUE" : "'").append(") as FIELDVALUE, ");

        if (appendDisplayField) {
            sb.append("string_agg(CONCAT(atbl.FIELD_VALUE), '").append("@#@")
                .append("' order by atbl.FIELD_VALUE) as FIELDVALUE").append("__display_value").append(", ");
        }

        // ENTITY_ID is the grouping key, so the subquery yields exactly one row per owning entity.
        sb.append("atbl.ENTITY_ID as ENTITY_ID");
        sb.append("\n FROM ").append(arraySqlTableName).append(" atbl");
        sb.append("\n WHERE ").append("atbl.ENTITYTYPE_ID=").append(entityTypeId).append(" AND atbl.FIELD_NAME='").append(fieldName).append("'");
        sb.append("\n GROUP BY ").append("atbl.ENTITY_ID");

        return sb.toString();
    }

    /**
     * Chooses among three aggregation strategies for a lookup array field. Each one returns
     * FIELDVALUE, FIELDVALUE__display_value and ENTITY_ID. Any exception on the lookup paths is
     * printed and replaced by the default subquery with a display column. If that fallback itself
     * throws for an unmapped data type, the exception propagates from the catch block.
     */
    public static String getGroupConcatSubQueryLookupDefaultDisplay(Integer entityTypeId,
                                                                    String fieldName,
                                                                    FieldFormat fFormat) {
        SystemDataType sdp = fFormat.getSystemDataType();
        try {
            // For a lookup-entity format, every array value is paired with its display text as
            // value, separator, display.
            if (fFormat.isLookupEntityPattern()) {
                EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
                EntityField lookupEField = lookupEntityDescription.getEntityField(fFormat.getLookupField());
                EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
                StringBuilder sb = new StringBuilder();
                // The lookup entity is joined only when it has a separate display field and the
                // lookup field is unique. A unique key means each array value matches at most one
                // joined row, so the aggregate does not repeat values.
                if (fFormat.isLookupEntityWithDifferentFields() && lookupEntityDescription.isUniqueField(lookupEField.getFieldName())) {
                    // The lookup entity is referenced with internal counter 0, which matches the
                    // alias produced by createLeftJoinQuery(lookupEntityDescription, 0) below.
                    String displaySqlFieldNameWithTableAlias = getSqlFieldNameWithTableAlias(lookupEFieldDisplay, 0);
                    String aggWithOrderBy = "'@#@' order by " + displaySqlFieldNameWithTableAlias;
                    sb.append("SELECT ").append("string_agg(CONCAT(")
                        .append(appendDisplayValue("arrtbl.FIELD_VALUE", displaySqlFieldNameWithTableAlias, sdp, null))
                        .append("), ").append(aggWithOrderBy).append(") as FIELDVALUE, ")
                        .append("string_agg(").append(displaySqlFieldNameWithTableAlias).append(", ").append(aggWithOrderBy).append(") as FIELDVALUE__display_value, ");
                    sb.append("arrtbl.ENTITY_ID as ENTITY_ID");
                    sb.append("\n FROM ").append(SQLConstants.ARRAY_TABLE_MAP.get(sdp)).append(" arrtbl");
                    sb.append("\n LEFT JOIN ").append(createLeftJoinQuery(lookupEntityDescription, 0)).append(" ON ").append(getSqlFieldNameWithTableAlias(lookupEField, 0))
                        .append("=").append("arrtbl.FIELD_VALUE");
                } else {
                    // Without a join, each value is paired with itself, and both aggregates sort
                    // by the stored value.
                    String aggWithOrderBy = "'@#@' order by arrtbl.FIELD_VALUE";
                    sb.append("SELECT ").append("string_agg(CONCAT(")
                        .append(appendDisplayValue("arrtbl.FIELD_VALUE", "arrtbl.FIELD_VALUE", sdp, null))
                        .append("), ").append(aggWithOrderBy).append(") as FIELDVALUE, ")
                        .append("string_agg(CONCAT(")
                        .append(appendDisplayValue("arrtbl.FIELD_VALUE", "arrtbl.FIELD_VALUE", sdp, null))
                        .append("), ").append(aggWithOrderBy).append(") as FIELDVALUE__display_value, ")
                        .append("arrtbl.ENTITY_ID as ENTITY_ID");
                    sb.append("\n FROM ").append(SQLConstants.ARRAY_TABLE_MAP.get(sdp)).append(" arrtbl");
                }
                sb.append("\n WHERE ").append("arrtbl.ENTITYTYPE_ID=").append(entityTypeId).append(" AND arrtbl.FIELD_NAME='").append(fieldName).append("'");
                sb.append("\n GROUP BY ").append("arrtbl.ENTITY_ID");
                return sb.toString();

            } else if (fFormat.isLookupList() && (sdp == SystemDataType.STRING || sdp == SystemDataType.INTEGER)) {

                // Maps each stored value to its localized label through a CASE over the lookup
                // map, then pairs it with the raw value. Both aggregates use the same expression
                // and carry no ORDER BY.
                return "SELECT string_agg(CONCAT(" + appendDisplayValue("arrtbl.FIELD_VALUE", createSqlLookupListReplace("arrtbl.FIELD_VALUE", sdp, fFormat.getLocalizedLookupMap()), sdp, null)
                    + "), '" + "@#@" + "') as FIELDVALUE, "
                    + "string_agg(CONCAT(" + appendDisplayValue("arrtbl.FIELD_VALUE", createSqlLookupListReplace("arrtbl.FIELD_VALUE", sdp, fFormat.getLocalizedLookupMap()), sdp, null)
                    + "), '" + "@#@" + "') as FIELDVALUE" + "__display_value"
                    + ", arrtbl.ENTITY_ID as ENTITY_ID"
                    + "\n FROM " + SQLConstants.ARRAY_TABLE_MAP.get(sdp) + " arrtbl"
                    + "\n WHERE " + "arrtbl.ENTITYTYPE_ID=" + entityTypeId + " AND arrtbl.FIELD_NAME='" + fieldName + "'"
                    + "\n GROUP BY " + "arrtbl.ENTITY_ID";

            }
            // Reached for formats that are neither lookup entities nor STRING/INTEGER lookup
            // lists.
            return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp, true);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp, true);
        }
    }

    /**
     * Aggregates only the lookup entity's configured display text, ordered by that text, as
     * FIELDVALUE. No value pairs are built. Formats without a separate display field, and any
     * failure such as a missing lookup field reported by getEntityFieldOrThrowException, fall back
     * to the plain value aggregation.
     */
    public static String getGroupConcatSubQueryLookupDisplay(Integer entityTypeId,
                                                             String fieldName,
                                                             FieldFormat fFormat) {
        SystemDataType sdp = fFormat.getSystemDataType();
        try {
            if (!fFormat.isLookupEntityWithDifferentFields()) {
                return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
            }
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
            // Both lookup fields are resolved with throwing getters, so a misconfigured format
            // ends in the catch block rather than producing a null reference.
            EntityField lookupEField = lookupEntityDescription.getEntityFieldOrThrowException(fFormat.getLookupField());
            EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityFieldOrThrowException(fFormat.getLookupFieldDisplay());
            String displaySqlFieldNameWithTableAlias = getSqlFieldNameWithTableAlias(lookupEFieldDisplay, 0);
            String aggWithOrderBy = "'@#@' order by " + displaySqlFieldNameWithTableAlias;
            return "SELECT string_agg(" + displaySqlFieldNameWithTableAlias + ", " + aggWithOrderBy + ") as FIELDVALUE, "
                + "arrtbl.ENTITY_ID as ENTITY_ID"
                + "\n FROM " + SQLConstants.ARRAY_TABLE_MAP.get(sdp) + " arrtbl"
                + "\n LEFT JOIN " + createLeftJoinQuery(lookupEntityDescription, 0) + " ON " + getSqlFieldNameWithTableAlias(lookupEField, 0) + "=arrtbl.FIELD_VALUE"
                + "\n WHERE " + "arrtbl.ENTITYTYPE_ID=" + entityTypeId + " AND arrtbl.FIELD_NAME='" + fieldName + "'"
                + "\n GROUP BY " + "arrtbl.ENTITY_ID";
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
        }
    }

    /**
     * Used for export. It has the same shape as the display variant, but it always aggregates the
     * lookup entity's SHORT_NAME field instead of the configured display field, and it does not
     * order the values.
     */
    public static String getGroupConcatSubQueryLookupExport(Integer entityTypeId,
                                                            String fieldName,
                                                            FieldFormat fFormat) {
        SystemDataType sdp = fFormat.getSystemDataType();
        try {
            if (!fFormat.isLookupEntityWithDifferentFields()) {
                return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
            }
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
            EntityField lookupEField = lookupEntityDescription.getEntityFieldOrThrowException(fFormat.getLookupField());
            EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.SHORT_NAME);
            return "SELECT string_agg(CONCAT(" + getSqlFieldNameWithTableAlias(lookupEFieldDisplay, 0) + "), '" + "@#@" + "') as FIELDVALUE, "
                + "arrtbl.ENTITY_ID as ENTITY_ID"
                + "\n FROM " + SQLConstants.ARRAY_TABLE_MAP.get(sdp) + " arrtbl"
                + "\n LEFT JOIN " + createLeftJoinQuery(lookupEntityDescription, 0) + " ON " + getSqlFieldNameWithTableAlias(lookupEField, 0) + "=arrtbl.FIELD_VALUE"
                + "\n WHERE " + "arrtbl.ENTITYTYPE_ID=" + entityTypeId + " AND arrtbl.FIELD_NAME='" + fieldName + "'"
                + "\n GROUP BY " + "arrtbl.ENTITY_ID";

        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
        }
    }

    /**
     * A null alias appends nothing, so callers can pass null to leave the expression unnamed.
     */
    public static void appendSqlAlias(StringBuilder sqlFieldSb, String fieldAlias) {
        if (fieldAlias != null) {
            sqlFieldSb.append(" AS ").append(fieldAlias);
        }
    }

    /**
     * String form of the alias append. For example, ("t.x", "y") gives "t.x AS y".
     */
    public static String appendSqlAlias(String sqlField, String fieldAlias) {
        StringBuilder sqlFieldSb = new StringBuilder(sqlField);
        appendSqlAlias(sqlFieldSb, fieldAlias);
        return sqlFieldSb.toString();
    }

    /**
     * Uses the same column for both value and display, named by the field's own sqlAlias.
     */
    public static String appendDisplayValue(EntityField eField) {
        String fullSqlFieldName = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0);
        return appendDisplayValue(fullSqlFieldName, fullSqlFieldName, eField.getSystemDataType(), eField.getSqlAlias());
    }

    /**
     * The base field is always referenced with counter 0, while the display field uses
     * joinCounter, because the display field lives in a joined lookup table that has its own alias
     * suffix.
     */
    public static String appendDisplayValue(EntityField baseEField, EntityField displayEField, String iconSqlField, Integer joinCounter, String fieldAlias) {
        return appendDisplayValue(QueryBuilderHelper.getSqlFieldNameWithTableAlias(baseEField, 0), QueryBuilderHelper.getSqlFieldNameWithTableAlias(displayEField, joinCounter),
            iconSqlField, displayEField.getSystemDataType(), fieldAlias);
    }

    /**
     * The display part is an already built SQL expression, inserted unchanged after the separator.
     */
    public static String appendDisplayValue(EntityField baseEField, String calculatedDefinitionWithAlias, String iconSqlField,
                                            SystemDataType systemDataType, String fieldAlias) {
        return appendDisplayValue(QueryBuilderHelper.getSqlFieldNameWithTableAlias(baseEField, 0),
            calculatedDefinitionWithAlias, iconSqlField, systemDataType, fieldAlias);
    }

    /**
     * Passes an empty icon expression, so no icon segment is appended.
     */
    public static String appendDisplayValue(String valueSqlField, String displaySqlField, SystemDataType systemDataType, String fieldAlias) {
        return appendDisplayValue(valueSqlField, displaySqlField, "", systemDataType, fieldAlias);
    }

    /**
     * Builds one text cell of the form value, separator, display and optionally separator, icon,
     * with "$>$>$" as the separator. A null value yields only the separator literal. Example:
     * value t.id, display t.name, INTEGER, alias x gives "(CASE WHEN t.id IS NULL THEN '$>$>$'
     * ELSE CONCAT(t.id, '$>$>$', t.name) END) AS x".
     */
    public static String appendDisplayValue(String valueSqlField, String displaySqlField,
                                            String iconSqlField, SystemDataType systemDataType, String fieldAlias) {
        StringBuilder sb = new StringBuilder();
        sb.append("(CASE WHEN ").append(valueSqlField).append(" IS NULL")
            .append(" THEN '").append("$>$>$").append("'")
            .append(" ELSE ");

        sb.append("CONCAT(");
        // DATE and DATETIME values are written as epoch milliseconds (seconds from extract times
        // 1000), so the value segment is numeric while the display segment keeps the given
        // expression.
        if (Arrays.asList(SystemDataType.DATETIME, SystemDataType.DATE).contains(systemDataType)) {
            sb.append("extract(epoch from ").append(valueSqlField).append(") * 1000");
        } else {
            sb.append(valueSqlField);
        }
        sb.append(", '")
            .append("$>$>$")
            .append("', ");
        if (systemDataType == SystemDataType.STRING) {
            //escape double quotes in the display value
            sb.append("REPLACE(").append(displaySqlField).append(", '\\\"', '\\\\\\\"')");
        } else {
            sb.append(displaySqlField);
        }
        // The icon becomes a third segment only when its expression is non-empty.
        if (!CommonUtils.isEmpty(iconSqlField)) {
            sb.append(", '")
                .append("$>$>$")
                .append("', ")
                .append(iconSqlField);
        }
        sb.append(")")
            .append(" END)");

        QueryBuilderHelper.appendSqlAlias(sb, fieldAlias);
        return sb.toString();
    }

    /**
     * Resolves the field to its aliased column for internalCounter, maps it through the
     * lookup-list CASE, and then names the result with fieldAlias if one is given.
     */
    public static String createSqlLookupListReplace(EntityField eField, Integer internalCounter, Map<String, String> valueMap, String fieldAlias) {
        StringBuilder sb = new StringBuilder();
        sb.append(createSqlLookupListReplace(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, internalCounter), eField.getSystemDataType(), valueMap));
        QueryBuilderHelper.appendSqlAlias(sb, fieldAlias);
        return sb.toString();
    }

    /**
     * Builds the FROM/JOIN text for an entity. A parameterized query source becomes an aliased
     * subquery, a query source becomes workspace.view with an alias, and a table source becomes
     * the aliased main table. Each further batch table is then left-joined on the key column and
     * its batch number, and also on the partition value when the entity is partitioned. Example:
     * batchCount 3 with joinBatches {2} joins only batch 2, while an empty set joins batches 1 and
     * 2.
     */
    public static String createLeftJoinQuery(final EntityDescription eDescription,
                                             final Integer internalCounter,
                                             final Set<Integer> joinBatches) {
        StringBuilder joinTables = new StringBuilder();

        if (eDescription.isQuerySourceTypeWithParameters()) {
            joinTables.append("(").append(eDescription.getSqlQuery()).append(") ");
            joinTables.append(eDescription.getTableAlias(0, internalCounter));
        } else if (eDescription.isQuerySourceType()) {
            joinTables.append(eDescription.getWorkspaceName()).append(".").append(eDescription.getViewName()).append(" ");
            joinTables.append(eDescription.getTableAlias(0, internalCounter));
        } else if (eDescription.isTableSourceType()) {
            joinTables.append(eDescription.getSqlTableWithAlias(0, internalCounter));
        }

        // Batch 0 is the main table, so its alias is the left side of every batch join condition.
        String mainTableAlias = eDescription.getTableAlias(0, internalCounter);

        String pkSqlFieldName = eDescription.getKeySqlFieldName();

        // The loop starts at 1 because batch 0 was already written as the main source above.
        for (Integer batch = 1; batch < eDescription.getBatchCount(); batch++) {

            // An empty set, as passed by the two-argument overload, means every batch is joined.
            if(CommonUtils.isEmpty(joinBatches) || joinBatches.contains(batch)) {
                String attrTableAlias = eDescription.getTableAlias(batch, internalCounter);
                joinTables.append("\n LEFT JOIN ")
                        .append(eDescription.getSqlTableWithAlias(batch, internalCounter)).append(" ON ")
                        .append(mainTableAlias).append(".").append(pkSqlFieldName)
                        .append("=").append(attrTableAlias).append(".").append(pkSqlFieldName)
                        .append(" AND ")
                        .append(attrTableAlias).append(".").append("batch").append("=").append(batch);

                // On partitioned entities, each batch row must also carry the main row's partition
                // column value in its partition_value column.
                if (eDescription.isPartitioned()) {
                    EntityField partitionField = eDescription.getPartitionField();
                    joinTables.append(" and ")
                            .append(mainTableAlias).append(".").append(partitionField.getSqlFieldName())
                            .append("=").append(attrTableAlias).append(".").append("partition_value");
                }
            }
        }

        return joinTables.toString();
    }


    /**
     * Joins every batch table of the entity.
     */
    public static String createLeftJoinQuery(final EntityDescription eDescription, final Integer internalCounter) {
        return createLeftJoinQuery(eDescription, internalCounter, Collections.emptySet());
    }

    /**
     * Creates sql values case replace from entityDescription lookup list
     * lookupValues: {1:val1, 2:val2...} ->
     * * * Entity.fieldTable.FIELD_VALUE WHEN 1 THEN val1
     * * * Entity.fieldTable.FIELD_VALUE WHEN 2 THEN val2
     * * * ...
     * Returns the field itself when no value differs from its key.
     */
    public static String createSqlLookupListReplace(String valueSqlField, SystemDataType sdp, Map<String, String> valueMap) {
        // Any pair whose label equals its key is skipped, so only labels that actually differ
        // produce WHEN branches.
        StringBuilder sb = new StringBuilder();

        sb.append("CASE ").append(valueSqlField);

        Iterator<Map.Entry<String, String>> valueMapIterator = valueMap.entrySet().iterator();
        boolean hasWhenClause = false;
        while (valueMapIterator.hasNext()) {
            Map.Entry<String, String> valuePair = valueMapIterator.next();
            // Iterates the entries of the lookup map in its own iteration order; this is safe
            // because the branches test equality on distinct keys.
            if (CommonUtils.isSame(valuePair.getKey(), valuePair.getValue())) continue;

            hasWhenClause = true;
            // INTEGER and BIGINT keys are written unquoted, so they must be numeric text. Other
            // keys are quoted with their single quotes doubled, and labels are always quoted.
            if (sdp == SystemDataType.INTEGER || sdp == SystemDataType.BIGINT) {
                sb.append(" WHEN ").append(valuePair.getKey()).append(" THEN '").append(escapeSqlLiteral(valuePair.getValue())).append("' ");
            } else {
                sb.append(" WHEN '").append(escapeSqlLiteral(valuePair.getKey())).append("' THEN '").append(escapeSqlLiteral(valuePair.getValue())).append("' ");
            }
        }

        // If every label equals its key, no CASE is needed and the bare column is returned.
        if (!hasWhenClause) {
            return valueSqlField;
        }

        // Unmatched values fall through unchanged. Non-string columns are wrapped in CONCAT('',
        // ...) so that every branch of the CASE yields text. Example: {1: Yes, 2: No} on INTEGER
        // field f gives "CASE f WHEN 1 THEN 'Yes'  WHEN 2 THEN 'No'  ELSE CONCAT('', f) END ".
        sb.append(" ELSE ");
        if (sdp == SystemDataType.STRING) {
            sb.append(valueSqlField);
        } else {
            sb.append("CONCAT('', ").append(valueSqlField).append(")");
        }
        sb.append(" END ");

        return sb.toString();
    }

    /**
     * Doubles single quotes so the value stays inside a SQL string literal. For example, O'Neil
     * becomes O''Neil; null is returned as null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Alias of an array-field subquery formed by concatenation. For example, entity type 12 and
     * field tags give "a12tags".
     */
    public static String getArrayFieldTableAlias(Integer entityTypeId, String fieldName) {
        return "a" + entityTypeId + fieldName;
    }

    /**
     * References the aggregated FIELDVALUE column of the field's array subquery under the field's
     * own name. For example, this gives "a12tags.FIELDVALUE AS tags".
     */
    public static String getArrayFieldNameWithFieldAlias(EntityField eField) {
        StringBuilder sb = new StringBuilder();
        sb.append(getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName()))
            .append(".FIELDVALUE");
        appendSqlAlias(sb, eField.getFieldName());
        return sb.toString();

    }

    /**
     * References the display aggregate produced by the group-concat subqueries that emit a display
     * column. For example, this gives "a12tags.FIELDVALUE__display_value AS tags__display_value".
     */
    public static String getArrayDisplayFieldNameWithFieldAlias(EntityField eField) {
        StringBuilder sb = new StringBuilder();
        sb.append(getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName()))
            .append(".FIELDVALUE")
            .append("__display_value");
        appendSqlAlias(sb, eField.getFieldName() + "__display_value");

        return sb.toString();

    }

    /**
     * When the field's own value (at counter 0) is null, the cell is an empty string instead of
     * the arrow display expression, which is inserted unchanged.
     */
    public static String getArrowTypeFieldDisplayValue(EntityField eField, String arrowDisplayValue, String sqlAlias) {
        String valueSqlField = getSqlFieldNameWithTableAlias(eField, 0);

        StringBuilder sb = new StringBuilder();
        sb.append("(CASE WHEN ").append(valueSqlField).append(" IS NULL")
            .append(" THEN ").append("'").append("'").append(" ELSE ");

        sb.append(arrowDisplayValue);

        sb.append(" END)");

        appendSqlAlias(sb, sqlAlias);

        return sb.toString();
    }

    /**
     * [TableAlias].[sqlFieldName] AS [fieldAlias]
     */
    public static String getSqlFieldNameWithFieldAlias(EntityField eField, Integer internalCounter, String fieldAlias) {
        // Without an alias, the bare aliased column or the expanded definition is returned.
        if (fieldAlias == null) {
            return getSqlFieldNameWithTableAlias(eField, internalCounter);
        } else {
            StringBuilder sb = new StringBuilder(getSqlFieldNameWithTableAlias(eField, internalCounter));
            appendSqlAlias(sb, fieldAlias);
            return sb.toString();
        }
    }

    /**
     * [TableAlias].[sqlFieldName]
     * OR calculated/link definition with aliases
     */
    public static String getSqlFieldNameWithTableAlias(EntityField eField, Integer internalCounter) {
        // A field flagged as calculated uses its calculation definition even if it is also linked.
        // Either definition is normalized against the field's entity description taken from
        // CacheManager.
        if (eField.isCalculatedField() || eField.isLinkedField()) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(eField.getEntityTypeId());
            if (eField.isCalculatedField()) {
                return normalizeQueryFieldNames(entityDescription, eField.getCalculationDefinition(), internalCounter);
            } else {
                return normalizeQueryFieldNames(entityDescription, eField.getLinkDefinition(), internalCounter);
            }
        } else {
            // Plain fields must have both a batch and an SQL column name; a missing one throws
            // with the field id instead of building an alias containing "null".
            if (eField.getSqlBatch() == null) {
                throw new ServerException("sqlBatch is null for field " + eField.getEntityFieldId());
            }
            if (eField.getSqlFieldName() == null) {
                throw new ServerException("sqlFieldName is null for field " + eField.getEntityFieldId());
            }
            // A null counter is treated as 0. Example: entity type 5, batch 2, counter 0 and
            // column VAL give "e5b2i0.VAL".
            internalCounter = CommonUtils.nullSub(internalCounter, 0);
            return getTableAlias(eField.getEntityTypeId(), eField.getSqlBatch(), internalCounter)
                + "." + eField.getSqlFieldName();
        }
    }

    /**
     * Trunc date (Postgres date_trunc).
     * Set trunc options by widgetStyle
     */
    public static String truncDateTime(EntityField entityField, Integer internalCounter) {
        // The widget style is read before the name check. A field named UPDATED_TIME (compared
        // ignoring case) keeps its full precision; every other field is truncated according to its
        // widget style.
        WidgetStyle widgetStyle = entityField.getFieldFormat().getWidgetStyle();
        String sqlFieldName = getSqlFieldNameWithTableAlias(entityField, internalCounter);
        if (entityField.getFieldName().equalsIgnoreCase(FieldNameConstants.UPDATED_TIME)) {
            return sqlFieldName;
        } else {
            return truncDateTime(sqlFieldName, widgetStyle);
        }
    }

    /**
     * Uses internal counter 0, which is the main query's alias set.
     */
    public static String truncDateTime(EntityField entityField) {
        return truncDateTime(entityField, 0);
    }


    /**
     * Table alias by entity type, batch and internalCounter
     */
    public static String getTableAlias(Integer entityTypeId, Integer batchNumber, Integer internalCounter) {
        // Every alias in this helper comes from here. For example, (5, 1, 3) gives "e5b1i3", which
        // keeps join aliases and column references consistent.
        return "e" + entityTypeId + "b" + batchNumber + "i" + internalCounter;
    }

    /**
     * concatenation [tableName alias]
     */
    public static String getTableNameWithAlias(String sqlTableName, Integer entityTypeId, Integer batchNumber, Integer internalCounter) {
        // For example, ("orders", 5, 0, 0) gives "orders e5b0i0".
        return sqlTableName + " " + getTableAlias(entityTypeId, batchNumber, internalCounter);
    }

    /**
     * A null word is never treated as reserved; otherwise the result is membership in
     * SQL_RESERVED_WORDS.
     */
    public static Boolean isReservedWord(String word) {
        if (word == null) {
            return false;
        }
        return SQLConstants.SQL_RESERVED_WORDS.contains(word);
    }

    /**
     * Returns the " AS fieldName" alias clause
     */
    public static String makeAlias(String fieldName) {
        // A null name gives an empty string; otherwise it gives " AS name".
        StringBuilder sb = new StringBuilder();
        appendSqlAlias(sb, fieldName);
        return sb.toString();
    }

    /**
     * "EXISTS (SELECT 1 FROM {arrayTable} sysarrtbl WHERE sysarrtbl.ENTITYTYPE_ID={entityTypeId} AND sysarrtbl.FIELD_NAME='{fieldName}' AND sysarrtbl.FIELD_VALUE{fieldCondition} AND sysarrtbl.ENTITY_ID = {keyField})"
     */
    public static String normalizeArrayField(EntityDescription entityDescription, String fieldName, String fieldCondition) {
        // An unknown field name throws. fieldCondition is appended directly after
        // sysarrtbl.FIELD_VALUE, so it must begin with its operator, for example " = 5". The key
        // field is referenced with counter 0, so the outer query must alias the entity with
        // counter 0.
        EntityField eField = entityDescription.getEntityFieldOrThrowException(fieldName);
        return "EXISTS (SELECT 1 FROM " + SQLConstants.ARRAY_TABLE_MAP.get(eField.getSystemDataType())
            + " sysarrtbl WHERE sysarrtbl.ENTITYTYPE_ID=" + entityDescription.getEntityTypeId()
            + " AND sysarrtbl.FIELD_NAME='" + fieldName + "'"
            + " AND sysarrtbl.FIELD_VALUE" + fieldCondition
            + " AND sysarrtbl.ENTITY_ID = " + QueryBuilderHelper.getSqlFieldNameWithTableAlias(entityDescription.getKeyEntityField(), 0)
            + ")";
    }

    /**
     * STRING and TEXT columns are wrapped in lower(); other types are compared as they are.
     */
    public static String appendCaseConvertor(String sqlFieldName, SystemDataType sdt) {
        if (sdt == SystemDataType.STRING || sdt == SystemDataType.TEXT) {
            return "lower(" + sqlFieldName + ")";
        }
        return sqlFieldName;
    }

    /**
     * Query by example
     */
    public static QueryWherePart getQBEQuery(EntityDTO entity, Collection<String> queryFieldNames) {
        // Builds a where part with named bindings called "_b_" plus the field name. Names unknown
        // to the entity are dropped, and the remaining parts are joined with " and ". A null
        // entity or an empty name collection yields FALSE_QUERY_PART.
        Map<String, Object> bindings = new HashMap<>();

        List<String> joinedParts = new ArrayList<>();
        if (entity != null && !CommonUtils.isEmpty(queryFieldNames)) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());
            //fieldName = lower(:_b_fieldName)
            queryFieldNames.stream()
                .map(entityDescription::getEntityField)
                .filter(Objects::nonNull)
                .forEach(entityField -> {
                    String bindingVar = "_b_" + entityField.getFieldName();
                    Object fieldValue = entity.get(entityField.getFieldName());
                    // A null value becomes "is null" and adds no binding.
                    if (fieldValue == null) {
                        joinedParts.add(entityField.getFieldName() + " is null");
                    } else if (entityField.isArray()) {
                        joinedParts.add(entityField.getFieldName() + " in (:" + bindingVar + ")");
                        bindings.put(bindingVar, new TypedValueArray(entityField.getSystemDataType(), entity.get(entityField.getFieldName())));
                    } else {
                        // For STRING fields only the bound value is wrapped in lower(); the column
                        // is compared as it is.
                        if (SystemDataType.STRING.equals(entityField.getSystemDataType())) {
                            joinedParts.add(entityField.getFieldName() + " = lower(:" + bindingVar + ")");
                        } else {
                            joinedParts.add(entityField.getFieldName() + " = :" + bindingVar);
                        }
                        bindings.put(bindingVar, new TypedValue(entityField.getSystemDataType(), entity.get(entityField.getFieldName())));
                    }
                });

            return new QueryWherePart(CommonUtils.join(joinedParts, " and "), bindings);
        } else {
            return QueryWherePart.FALSE_QUERY_PART;
        }
    }

    /**
     * Query by example
     */
    @Deprecated
    public static String getQuery(EntityDTO entity, Collection<String> queryFieldNames) {
        // A null entity gives "0=1", which matches nothing. The entity description is looked up by
        // type id first and by table name second; if neither resolves, the method throws.
        if (entity == null) {
            return "0=1";
        }

        EntityDescription eDescription = null;
        if (entity.getEntityTypeId() != null) {
            eDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());
        } else if (entity.getTableName() != null) {
            eDescription = CacheManager.getInstance().getEntityDescription(entity.getTableName());
        }

        if (eDescription == null) {
            throw new ServerException("EntityDescription could not be found for entity: " + entity);
        }

        // A HashSet drops duplicate parts, but it also leaves the order of the AND terms
        // unspecified. If no name is known, StringUtils.join returns an empty string.
        Set<String> queryParts = new HashSet<>();
        for (String queryFieldName : queryFieldNames) {
            EntityField eField = eDescription.getEntityField(queryFieldName);
            if (eField != null) {
                queryParts.add(SQLUtils.equal(eField, entity.get(queryFieldName)));
            }
        }

        return StringUtils.join(queryParts, " AND ");
    }

    /**
     * Split arrow joinChain to list
     */
    static List<String> getJoinChain(String fieldName) {
        // A null input gives an empty mutable list. Otherwise the result is a fixed-size list, for
        // example "a->b->c" gives [a, b, c], so callers cannot add to it.
        if (fieldName == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(fieldName.split("->"));
    }

    /**
     * A single field's join key is just its name.
     */
    public static String getJoinKey(EntityField eField) {
        return eField.getFieldName();
    }

    /**
     * Inverse of getJoinChain: [a, b] gives "a->b".
     */
    public static String getJoinKey(List<String> keyParts) {
        return CommonUtils.join(keyParts, "->");
    }

    /**
     * Use lowerCase Field names
     */
    public static Pair<String, String> getJoinKeyFieldPairByLast(String joinChainString) {
        // Splits at the last arrow after case conversion. For example, "a->b->c" gives ("a->b",
        // "c"). The input must contain an arrow, because with none lastIndexOf returns -1 and
        // substring(0, -1) throws.
        joinChainString = CommonUtils.toSystemCase(joinChainString);
        int lastMarkerIndex = joinChainString.lastIndexOf("->");
        return Pair.of(joinChainString.substring(0, lastMarkerIndex), joinChainString.substring(lastMarkerIndex + "->".length()));
    }

    /**
     * Splits at the first arrow. For example, "a->b->c" gives ("a", "b->c"). A name without an
     * arrow is returned as both parts.
     */
    public static Pair<String, String> getJoinKeyFieldPairByFirst(String joinChainString) {
        joinChainString = CommonUtils.toSystemCase(joinChainString);
        if (joinChainString.contains("->")) {
            int lastMarkerIndex = joinChainString.indexOf("->");
            return Pair.of(joinChainString.substring(0, lastMarkerIndex), joinChainString.substring(lastMarkerIndex + "->".length()));
        } else {
            return Pair.of(joinChainString, joinChainString);
        }
    }

    /**
     * The name is converted to system case and double-quoted so that arrow characters are valid in
     * the identifier and its case is preserved. For example, a->b gives "a->b" in quotes.
     */
    public static String getJoinedFieldSqlAlias(String fieldName) {
        return "\"" + CommonUtils.toSystemCase(fieldName) + "\"";
    }

    /**
     * Check that the field is lookup entity field with different display value
     */
    public static boolean isLookupEntityFieldWithDifferentDisplayValue(EntityField entityField) {
        // Only INTEGER, STRING and BIGINT fields are checked. The format must both name a separate
        // display field and use a unique lookup field.
        SystemDataType systemDataType = entityField.getSystemDataType();
        if (SystemDataType.INTEGER == systemDataType
            || SystemDataType.STRING == systemDataType
            || SystemDataType.BIGINT == systemDataType) {
            //lookup entity field -> lookupField, lookupFieldDisplay
            final FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getFieldFormatId());
            return fieldFormat.isLookupEntityWithDifferentFields() && fieldFormat.isUniqueLookupField();
        }
        return false;
    }

    /**
     * Stored value field alias
     */
    public static String getStoredValueFieldAlias(EntityField entityField) {
        // For example, sqlAlias x gives "x__stored_value".
        return entityField.getSqlAlias() + "__stored_value";
    }

    /**
     * Display value field alias
     */
    public static String getDisplayValueFieldAlias(String baseFieldAlias) {
        // For example, x gives "x__display_value". This matches the display column names built by
        // the subqueries above.
        return baseFieldAlias + "__display_value";
    }

    public static String getDisplayValueFieldAlias(EntityField entityField) {
        return getDisplayValueFieldAlias(entityField.getSqlAlias());
    }

    /**
     * Parsing is delegated to PagingOrder.of.
     */
    public static PagingOrder parsePagingOrder(String orderQueryPart) {
        return PagingOrder.of(orderQueryPart);
    }

    public static Map<String, String> parseOrderQueryToLinkedHashMap(List<String> orderQueryParts) {
        // A LinkedHashMap keeps the sort priority in input order. A repeated field keeps its first
        // position but takes the last direction given.
        Map<String, String> orderByMap = new LinkedHashMap<>();

        orderQueryParts.forEach(orderPart -> {
            PagingOrder pagingOrder = parsePagingOrder(orderPart);
            orderByMap.put(pagingOrder.getFieldName(), pagingOrder.getDirection());
        });

        return orderByMap;
    }

    public static Map<String, String> getOrderByMap(List<PagingOrder> orderBy) {
        // Null-or-empty handling is delegated to CommonUtils.isEmpty; any other input is copied
        // into an ordered map like parseOrderQueryToLinkedHashMap does.
        if (CommonUtils.isEmpty(orderBy)) return Collections.emptyMap();

        Map<String, String> orderMap = new LinkedHashMap<>();
        orderBy.forEach(o -> orderMap.put(o.getFieldName(), o.getDirection()));
        return orderMap;
    }

    public static OrderStatement replaceOrderFieldToLookupDisplayField(DisplayDescription displayDescription,
                                                                       EntityDescription entityDescription,
                                                                       OrderStatement orderStatement,
                                                                       boolean isGrouping) {
        // Only SimpleOrder statements are rewritten; any other statement type is returned
        // unchanged.
        if (!( orderStatement instanceof SimpleOrder )) {
            return orderStatement;
        }

        SimpleOrder simpleOrder = ( SimpleOrder ) orderStatement;
        String fieldName = simpleOrder.getFieldName();
        DisplayListGrouping displayListGrouping = displayDescription.getListGrouping(fieldName);
        // A grouping defined on the field wins when grouping is active or when the grouping does
        // not ignore sorting. In that case the grouping's own order statement is used with the
        // requested direction.
        if (displayListGrouping != null && ( isGrouping || !displayListGrouping.getIgnoreSorting() )) {
            return OrderStatementFactory.setDirection(displayListGrouping.getOrderStatement(), simpleOrder.getDirection());
        }

        EntityField entityField = entityDescription.getEntityField(fieldName);

        //Unknown and array fields are ordered as is
        if ((entityField == null) || entityField.isArray()) {
            return simpleOrder;
        }

        // Calculated fields fall through to the final return and keep the original order.
        if (!entityField.isCalculatedField()) {

            // Linked fields are ordered through their link definition, so the arrow chain starts
            // from the joined source.
            String fieldDef = entityField.isLinkedField() ? entityField.getLinkDefinition() : entityField.getFieldName();

            //Lookup entity with a separate display field: order by the joined display field
            final FieldFormat fieldFormat = entityField.getFieldFormat();
            // Sorts by the joined display field instead of the stored key. For example,
            // customer_id with display name gives "customer_id->name", or the display field's link
            // definition if that field is itself linked.
            if (fieldFormat.isLookupEntityWithDifferentFields()) {
                String joinedField = fieldFormat.getLookupFieldDisplay();

                EntityField lookupFieldDisplay = fieldFormat.getLookupEntityFieldDisplay();
                if (lookupFieldDisplay.isLinkedField()) {
                    joinedField = lookupFieldDisplay.getLinkDefinition();
                }

                return new SimpleOrder(
                    fieldDef + "->" + joinedField,
                    simpleOrder.getDirection()
                );

                //Lookup list or field like boolean with value map
            } else if (fieldFormat.isLookupList() && isDifferentValuesLookupMap(fieldFormat.getLocalizedLookupMap())) {
                //{f1: v1, f2: v2...} - > {f1: ind1, f2: ind2...}
                boolean isDescOrder = "desc".equalsIgnoreCase(simpleOrder.getDirection());
                // The lookup keys are ordered by CommonUtils.sortMapByValue on their labels, with
                // the direction passed in, and the key list is sent to CaseWhenOrder.
                Map<String, String> sortedByValueMap = CommonUtils.sortMapByValue(fieldFormat.getLocalizedLookupMap(), isDescOrder);
                List<String> values = new ArrayList<>(sortedByValueMap.keySet()); //values -> [f1, f2...]
                return new CaseWhenOrder(fieldDef, values, entityField.getSystemDataType(), isDescOrder);

            } else if (SystemDataType.BOOLEAN.equals(entityField.getSystemDataType())) {
                // Boolean fields sort through coalesce, so nulls sort together with the default
                // value false.
                return new SimpleOrder(coalesceBoolean(entityField.getFieldName()), simpleOrder.getDirection());
            }

            return simpleOrder;
        }
        return simpleOrder;
    }


    /**
     * Returns true at the first key whose label differs under STRING comparison; an empty map
     * gives false.
     */
    private static boolean isDifferentValuesLookupMap(Map<String, String> lookupMap) {
        for (Map.Entry<String, String> stringStringEntry : lookupMap.entrySet()) {
            if (!CommonUtils.isSame(stringStringEntry.getKey(), stringStringEntry.getValue(), SystemDataType.STRING)) {
                return true;
            }
        }
        return false;
    }

    public static List<OrderStatement> convertToDisplayValueOrderStatements(Integer displayId,
                                                                            EntityDescription entityDescription,
                                                                            List<OrderStatement> orderStatements,
                                                                            boolean isGrouping) {
        // Without a display, the statements are returned unchanged and without tie-breakers.
        if (displayId == null) {
            return orderStatements;
        }

        // The rewritten display-based statements come first. Each original statement is then
        // appended as a tie-breaker, except boolean fields, which are already ordered through
        // coalesce. Fields unknown to the entity have a null type and are appended too.
        List<OrderStatement> orderStatementsByDisplayValue = replaceOrderStatementFieldToLookupDisplayField(displayId, entityDescription, orderStatements, isGrouping);
        for (OrderStatement orderStatement : orderStatements) {

            SystemDataType systemDataType = Optional.ofNullable(entityDescription.getEntityField(orderStatement.getFieldName()))
                .map(EntityField::getSystemDataType)
                .orElse(null);

            if (!SystemDataType.BOOLEAN.equals(systemDataType)) {
                orderStatementsByDisplayValue.add(orderStatement);
            }
        }
        return orderStatementsByDisplayValue;
    }

    public static List<OrderStatement> replaceOrderStatementFieldToLookupDisplayField(Integer displayId,
                                                                                      EntityDescription entityDescription,
                                                                                      List<OrderStatement> orderStatements,
                                                                                      boolean isGrouping) {
        // One DisplayDescription is loaded and shared by all statements; the output keeps the
        // input's length and order.
        if (displayId == null) {
            return orderStatements;
        } else {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayId);
            return orderStatements.stream()
                .map(orderStatement -> replaceOrderFieldToLookupDisplayField(displayDescription, entityDescription, orderStatement, isGrouping))
                .collect(Collectors.toList());
        }
    }

    /**
     * Appends the statements that the target list does not contain yet
     */
    public static void addOrderStatements(List<OrderStatement> targetList, List<OrderStatement> addableStatements) {
        // An empty target takes the whole list as given, including any repeats within it.
        if (CommonUtils.isEmpty(targetList)) {
            targetList.addAll(addableStatements);
            return;
        }
        // Each candidate is compared against the growing target list, so duplicates inside
        // addableStatements are skipped as well.
        for (OrderStatement addableStatement : addableStatements) {
            if (!checkContains(targetList, addableStatement)) {
                targetList.add(addableStatement);
            }
        }
    }

    /**
     * Membership uses OrderStatement.equals in a linear scan.
     */
    public static boolean checkContains(List<OrderStatement> targetList, OrderStatement statementItem) {
        if (targetList.isEmpty()) {
            return false;
        }
        for (OrderStatement orderStatement : targetList) {
            if (orderStatement.equals(statementItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * String values are converted to system case; other types go through CastUtils.toTypedArray.
     * The raw List type is returned.
     */
    public static List toTypedBingingArray(Collection<?> values, SystemDataType dataType) {
        if (SystemDataType.STRING == dataType) {
            //lower case
            return values.stream().map(v -> CommonUtils.toSystemCase(CastUtils.getStringValue(v))).collect(Collectors.toList());
        }
        return CastUtils.toTypedArray(values, dataType);
    }

    /**
     * For STRING, the value must be non-null because toString is called on it; other types are
     * cast by CastUtils.toType.
     */
    public static Object toTypedBindingValue(Object value, SystemDataType dataType) {
        if (SystemDataType.STRING.equals(dataType)) {
            return CommonUtils.toSystemCase(value.toString());
        } else {
            return CastUtils.toType(value, dataType);
        }
    }

    /**
     * Only String values are case-converted; null and non-string values are returned unchanged.
     */
    public static Object normalizeBindingValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return CommonUtils.toSystemCase(value.toString());
        }
        return value;
    }


    public static Map<String, Object> getSearchFieldBindingMap(
        Collection<String> bindingNames,
        Map<String, SearchField> searchFieldMap,
        Map<String, Object> searchFieldValues) {

        // Every requested binding name gets an entry, with a null value when no value was
        // supplied. Names that have a SearchField are cast to that field's type, and others are
        // passed through.
        Map<String, Object> bindingMap = new HashMap<>();
        for (String bindingName : bindingNames) {
            SearchField searchField = searchFieldMap.get(bindingName);
            Object fieldValue = searchFieldValues.get(bindingName);
            if (searchField != null) {
                bindingMap.put(bindingName, CastUtils.toType(fieldValue, searchField.getFieldType()));
            } else {
                bindingMap.put(bindingName, fieldValue);
            }
        }
        return bindingMap;
    }

    /**
     * For INTEGER, each comma-separated element is trimmed and parsed as a long, so only digits
     * reach the SQL and a non-number throws NumberFormatException. For example, " 1, 02" gives "1,
     * 2". Other types are quoted with single quotes doubled, so "a, b'c" gives "'a', 'b''c'".
     */
    public static String buildFormattedStringList(SystemDataType dataType, String ids) {
        return SystemDataType.INTEGER.equals(dataType) ?
            Arrays.stream(ids.split(","))
                .map(e -> String.valueOf(Long.parseLong(e.trim())))
                .collect(Collectors.joining(", ")) :
            Arrays.stream(ids.split(","))
                .map(e -> "'" + e.trim().replace("'", "''") + "'")
                .collect(Collectors.joining(", "));
    }

    /**
     * For example, ("customer_id", "name") gives "customer_id->name".
     */
    public static String makeJoinChain(String foreignKeyField, String joinedField) {
        return foreignKeyField + "->" + joinedField;
    }

    /**
     * Compiles the pattern on each call, after passing the whole pattern text (letter class and
     * keywords included) through toSystemCase. It matches an array-field marker and name, an
     * operator (!=, =, <>, or LIKE with optional NOT), and a right side that is a number, a quoted
     * word or %-pattern, or a :binding. Other right sides do not match.
     */
    public static Matcher getArrayConditionFieldMatcher(String queryString) {
        Pattern afPattern = Pattern.compile(CommonUtils.toSystemCase("(" + SQLConstants.ARRAY_FIELD_MARKER + "([A-Z0-9_]+)(\\s)*)"
            + "(!=|=|<>|[NOT ]*(LIKE))(\\s)*([\\d\\.]+|('[\\w\\d%]+')|(:[_\\w\\d%]+))"));
        return afPattern.matcher(queryString);
    }

    public static Matcher getArrayFieldsMatcher(String queryString) {
        // Matches each marker-prefixed array field name in a query, with the same case conversion
        // as above.
        Pattern afPattern = Pattern.compile(CommonUtils.toSystemCase("(" + SQLConstants.ARRAY_FIELD_MARKER + "([A-Z0-9_]+))"));
        return afPattern.matcher(queryString);
    }

    public static String coalesceBoolean(String booleanFieldName, Boolean defaultValue) {
        // The default is written in CastUtils' integer form, so a null column compares as that
        // number.
        return "coalesce(" + booleanFieldName + ", " + CastUtils.getIntegerValue(defaultValue) + ")";
    }

    public static String coalesceBoolean(String booleanFieldName) {
        // Null booleans are treated as false.
        return coalesceBoolean(booleanFieldName, false);
    }

    /**
     * Trunc postgres date to widgetStyle
     */
    public static String truncDateTime(String dateTimeFieldName, WidgetStyle widgetStyle) {
        // A null style or NO_SECONDS truncates to the minute and SECONDS truncates to the second.
        // For example, "date_trunc('minute', t.d)". Any other style leaves the field untruncated.
        if (widgetStyle == null || widgetStyle.equals(WidgetStyle.NO_SECONDS)) {
            return "date_trunc('minute', " + dateTimeFieldName + ")";
        } else if (widgetStyle.equals(WidgetStyle.SECONDS)) {
            return "date_trunc('second', " + dateTimeFieldName + ")";
        } else {
            return dateTimeFieldName;
        }
    }

    public static boolean checkLookupEntityJoinAllowed(EntityDescription entityDescription, FieldFormat lookupFieldFormat) {
        // A unique lookup field always allows the join. Otherwise the join is allowed only when
        // field mapping is enabled and every mapped field on both entities is a plain stored
        // field.
        if (!lookupFieldFormat.isLookupEntityPattern()) {
            return false;
        }
        if (lookupFieldFormat.isUniqueLookupField()) {
            return true;
        }
        if (lookupFieldFormat.getUseLookupFieldMapping()) {
            EntityDescription lookupEntityDescription = lookupFieldFormat.getLookupEntityDescription();
            return isFieldSourceTypeMapping(entityDescription, lookupEntityDescription, lookupFieldFormat.getLookupFieldMapping());
        }
        return false;
    }

    public static boolean isFieldSourceTypeMapping(EntityDescription baseEntityDescription,
                                            EntityDescription joinedEntityDescription,
                                            Map<String, String> joinFieldMapping) {

        // An empty mapping allows the join. Names unknown on either side have no source type and
        // do not block it; any known field whose source is not FIELD returns false.
        for (Map.Entry<String, String> mappingEntry : joinFieldMapping.entrySet()) {
            FieldSourceType baseFieldSource = Optional.ofNullable(baseEntityDescription.getEntityField(mappingEntry.getKey()))
                .map(EntityField::getSourceType)
                .orElse(null);
            if (baseFieldSource != null && !FieldSourceType.FIELD.equals(baseFieldSource)) {
                return false;
            }

            FieldSourceType joinFieldSource = Optional.ofNullable(joinedEntityDescription.getEntityField(mappingEntry.getValue()))
                .map(EntityField::getSourceType)
                .orElse(null);
            if (joinFieldSource != null && !FieldSourceType.FIELD.equals(joinFieldSource)) {
                return false;
            }
        }
        return true;
    }

    public static String buildAutocompleteDisplayArrowDefinition(EntityField eField) {
        // A linked field starts the arrow chain from its link definition and any other field from
        // its name. The display target comes from the search field format, not the regular one.
        if (eField.isLinkedField()) {
            return eField.getLinkDefinition() + "->" + eField.getSearchFieldFormat().getLookupFieldDisplay();
        } else {
            return eField.getFieldName() + "->" + eField.getSearchFieldFormat().getLookupFieldDisplay();
        }
    }
}
