/*
 * Assembles the full SELECT, COUNT and EXISTS statements from the state held in a QueryBuilder.
 * getQuery resets the select map, lets the subclass fill it through prepareQuery, then writes the
 * WHERE, GROUP BY and ORDER BY texts into the builder's sql*QueryPart fields before joining
 * everything into one string. getCountQuery and getIsExistQuery reuse the FROM, WHERE and GROUP BY
 * steps, but not the select list or the ordering. Each method overwrites the WHERE and GROUP BY
 * parts only when their source is non-empty, and each ends by passing the SQL text through
 * resolveQueryParameters.
 */
package ru.ip.server.database.sql;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.SQLConstants;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.utils.CommonUtils;

/**
 * Общий код построения запросов к таблицам сущностей, например для {@link TableDisplayQueryBuilder}.
 */
public abstract class TableEntityQueryBuilder extends EntityQueryBuilder {

    @Override
    public String getQuery(QueryBuilder queryBuilder) {
        // Must run before prepareQuery. The LinkedHashMap keeps insertion order, which becomes the
        // column order in the SELECT.
        queryBuilder.sqlSelectFields = new LinkedHashMap<>();
        prepareQuery(queryBuilder);

        if (queryBuilder.getDisplayId() != null) {
            queryBuilder.setDefaultSettingsByDisplayDescription();
        }
        // Partition columns are added only when they are not skipped and either partition fields
        // or partition aggregates are present.
        if (!queryBuilder.skipPartitionFields && (
                !CommonUtils.isEmpty(queryBuilder.partitionByFields) || !CommonUtils.isEmpty(queryBuilder.partitionByAggregates))
        ) {
            queryBuilder.addPartitionQueryFields();
        }

        boolean doNormalizeOrderByQuery = true;
        if (!CommonUtils.isEmpty(queryBuilder.whereQueryParts)) {
            // The collected conditions are joined with AND and then normalized. The resulting text
            // is also checked later for an embedded ORDER BY.
            queryBuilder.sqlWhereQueryPart = queryBuilder.normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(queryBuilder.whereQueryParts), false, true,
                    0);
        }

        if (!CommonUtils.isEmpty(queryBuilder.groupByQuery)) {
            queryBuilder.sqlGroupByQueryPart = queryBuilder.normalizeQueryFieldNames(queryBuilder.groupByQuery);
        }

        if (!queryBuilder.ignoreOrderBy) {
            // With no explicit ordering, the query falls back to the main table's key column. That
            // text is already real SQL, so the normalization step below is turned off for it.
            if (CommonUtils.isEmpty(queryBuilder.orderStatements)) {
                queryBuilder.orderStatements.add(new SimpleOrder(QueryBuilderHelper.getSqlFieldNameWithTableAlias(
                        queryBuilder.getEntityDescription().getKeyEntityField(), 0)));
                doNormalizeOrderByQuery = false;
            }

            if (queryBuilder.doReplaceOrderByFieldsToLookupDisplayFields()) {
                // The last argument is true only when partition fields are found and the list is
                // non-empty.
                queryBuilder.orderStatements = QueryBuilderHelper.convertToDisplayValueOrderStatements(queryBuilder.getDisplayId(),
                        queryBuilder.getEntityDescription(), queryBuilder.orderStatements, !queryBuilder.findPartitionByFields().map(List::isEmpty).orElse(true));
            }

            queryBuilder.sqlOrderByQueryPart = queryBuilder.getOrderByQuery();
            if (doNormalizeOrderByQuery) {
                queryBuilder.sqlOrderByQueryPart = queryBuilder.normalizeQueryFieldNames(queryBuilder.sqlOrderByQueryPart);
            }

            // Order text that carries the array-field marker gets its own rewrite. Otherwise, if
            // the WHERE text already holds "\n ORDER BY " in any letter case, this ordering is
            // dropped so the statement does not end up with two ORDER BY clauses.
            if (!queryBuilder.sqlOrderByQueryPart.contains(SQLConstants.ARRAY_FIELD_MARKER)) {
                if (CommonUtils.toUpperCase(queryBuilder.sqlWhereQueryPart).contains("\n ORDER BY ")) {
                    getLogger().warn("Выражение сортировки '" + queryBuilder.sqlOrderByQueryPart
                            + "' исключено из запроса, т.к. предложение order by уже содержится в предложении where.");
                    queryBuilder.sqlOrderByQueryPart = "";
                }
            } else {
                queryBuilder.sqlOrderByQueryPart = queryBuilder.normalizeOrderArrayFields(queryBuilder.sqlOrderByQueryPart);
            }
        }
        queryBuilder.validateSqlQueryParts();


        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(queryBuilder.buildDistinctPart()).append(StringUtils.join(queryBuilder.sqlSelectFields.values(), ", "))
                .append("\n FROM ").append(queryBuilder.buildTablesJoinQuery());
        if (!CommonUtils.isEmpty(queryBuilder.sqlWhereQueryPart)) {
            sb.append("\n WHERE ").append(queryBuilder.sqlWhereQueryPart);
        }
        if (!CommonUtils.isEmpty(queryBuilder.sqlGroupByQueryPart)) {
            sb.append("\n GROUP BY ").append(queryBuilder.sqlGroupByQueryPart);
        }
        // Distinct fields take precedence: the statement is ordered by them alone, even when
        // ignoreOrderBy is set, and sqlOrderByQueryPart is not used.
        if (!CommonUtils.isEmpty(queryBuilder.distinctFields)) {
            sb.append("\n ORDER BY ").append(queryBuilder.normalizeQueryFieldNames(
                    OrderStatementFactory.joinOrderStatements(queryBuilder.distinctFields.stream().map(SimpleOrder::new).collect(
                            Collectors.toList())),
                    true,
                    false,
                    0)
            );
        } else if (!queryBuilder.ignoreOrderBy && !CommonUtils.isEmpty(queryBuilder.sqlOrderByQueryPart)) {
            sb.append("\n ORDER BY ").append(queryBuilder.sqlOrderByQueryPart);
        }
        return queryBuilder.resolveQueryParameters(sb.toString());
    }


    @Override
    public String getCountQuery(QueryBuilder queryBuilder) {
        // WHERE
        if (!CommonUtils.isEmpty(queryBuilder.whereQueryParts)) {
            queryBuilder.sqlWhereQueryPart = queryBuilder
                    .normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(queryBuilder.whereQueryParts), false, true, 0);
        }
        // GROUP BY
        if (queryBuilder.groupByQuery != null && !queryBuilder.groupByQuery.isEmpty()) {
            queryBuilder.sqlGroupByQueryPart = queryBuilder.normalizeQueryFieldNames(queryBuilder.groupByQuery);
        }

        StringBuilder sb = new StringBuilder();
        // Uses the same FROM, WHERE and GROUP BY as the main query. With a GROUP BY present, the
        // database returns one count row per group instead of a single total.
        sb.append("SELECT ").append("COUNT(1)").append("\n FROM ").append(queryBuilder.buildTablesJoinQuery());
        if (!CommonUtils.isEmpty(queryBuilder.sqlWhereQueryPart)) {
            sb.append("\n WHERE ").append(queryBuilder.sqlWhereQueryPart);
        }
        if (!CommonUtils.isEmpty(queryBuilder.sqlGroupByQueryPart)) {
            sb.append("\n GROUP BY ").append(queryBuilder.sqlGroupByQueryPart);
        }
        return queryBuilder.resolveQueryParameters(sb.toString());
    }

    @Override
    public String getIsExistQuery(QueryBuilder queryBuilder) {
        // WHERE
        if (!CommonUtils.isEmpty(queryBuilder.whereQueryParts)) {
            queryBuilder.sqlWhereQueryPart = queryBuilder
                    .normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(queryBuilder.whereQueryParts), false, true, 0);
        }
        // GROUP BY
        if (queryBuilder.groupByQuery != null && !queryBuilder.groupByQuery.isEmpty()) {
            queryBuilder.sqlGroupByQueryPart = queryBuilder.normalizeQueryFieldNames(queryBuilder.groupByQuery);
        }

        StringBuilder sb = new StringBuilder();
        // The inner SELECT 1 uses the same FROM, WHERE and GROUP BY as the main query. The
        // parenthesis opened here is closed after those clauses are appended.
        sb.append("SELECT ").append("EXISTS ").append("( ").append("SELECT ").append("1").append("\n FROM ").append(queryBuilder.buildTablesJoinQuery());
        if (!CommonUtils.isEmpty(queryBuilder.sqlWhereQueryPart)) {
            sb.append("\n WHERE ").append(queryBuilder.sqlWhereQueryPart);
        }
        if (!CommonUtils.isEmpty(queryBuilder.sqlGroupByQueryPart)) {
            sb.append("\n GROUP BY ").append(queryBuilder.sqlGroupByQueryPart);
        }
        sb.append(")");
        return queryBuilder.resolveQueryParameters(sb.toString());
    }

}
