/*
 * Turns the filter, grouping, ordering and table-join state gathered in a QueryBuilder into SQL
 * text for three kinds of reads: a row select, a row count and an existence check. getQuery first
 * lets the subclass prepare the builder through prepareQuery, then fills the builder's sqlWhere,
 * sqlGroupBy and sqlOrderBy parts before assembling the statement. The count and exists builders
 * reuse the same WHERE and GROUP BY steps but skip prepareQuery, the select list and ORDER BY.
 * Every method finishes by passing the text through resolveQueryParameters. Subclasses supply
 * prepareQuery and getLogger.
 */
package ru.ip.server.database.sql;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.SQLConstants;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Построитель запросов для таблиц
 */
public abstract class QueryEntityQueryBuilder extends EntityQueryBuilder {

    @Override
    public String getQuery(QueryBuilder queryBuilder) {
        prepareQuery(queryBuilder);

        if (queryBuilder.getDisplayId() != null) {
            // Runs before the where, group and order parts are built, so those parts are computed
            // from whatever builder state these default settings leave.
            queryBuilder.setDefaultSettingsByDisplayDescription();
        }

        if (!CommonUtils.isEmpty(queryBuilder.partitionByFields) || !CommonUtils.isEmpty(queryBuilder.partitionByAggregates)) {
            // Partition fields are added only when partition-by fields or aggregates are set.
            queryBuilder.addPartitionQueryFields();
        }

        String textQuery = null;
        if (!CommonUtils.isEmpty(queryBuilder.whereQueryParts) || !CommonUtils.isEmpty(textQuery)) {
            // The where parts are joined with AND and their field names normalized. The result is
            // stored on the builder, where the assembly below tests it for emptiness before
            // writing WHERE.
            queryBuilder.sqlWhereQueryPart =
                    SQLUtils.appendQuery(queryBuilder.normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(queryBuilder.whereQueryParts)), textQuery);
        }

        if (!CommonUtils.isEmpty(queryBuilder.groupByQuery)) {
            queryBuilder.sqlGroupByQueryPart = queryBuilder.normalizeQueryFieldNames(queryBuilder.groupByQuery);
        }

        // Without explicit ordering, results sort by the key field. An entity with no key field
        // name gets no default order.
        if (CommonUtils.isEmpty(queryBuilder.orderStatements) && queryBuilder.eDescription.getKeyFieldName() != null) { // сортировка по умолчанию
            queryBuilder.orderStatements.add(new SimpleOrder(queryBuilder.eDescription.getKeyFieldName()));
        }

        if (queryBuilder.doReplaceOrderByFieldsToLookupDisplayFields()) {
            // The last argument is true only when partition-by fields are present and non-empty.
            // An absent Optional maps to true in orElse and is then negated to false.
            queryBuilder
                    .orderStatements = QueryBuilderHelper.convertToDisplayValueOrderStatements(queryBuilder.getDisplayId(), queryBuilder.getEntityDescription(),
                    queryBuilder.orderStatements, !(queryBuilder.findPartitionByFields().map(List::isEmpty).orElse(true)));
        }
        queryBuilder.sqlOrderByQueryPart = queryBuilder.normalizeQueryFieldNames(OrderStatementFactory.joinOrderStatements(queryBuilder.orderStatements));

        // An ORDER BY text that contains the array-field marker is reported twice: as a logger
        // warning and as a WARNING message added to the current context.
        if (queryBuilder.sqlOrderByQueryPart != null && queryBuilder.sqlOrderByQueryPart.contains(SQLConstants.ARRAY_FIELD_MARKER)) {
            String warnMessageText = "Сортировка по полям типа массив не поддерживается. " +
                    "Выражение сортировки '" + queryBuilder.sqlOrderByQueryPart + "' исключено из запроса.";
            getLogger().warn(warnMessageText);
            ContextUtils.addMessage(warnMessageText, MessageType.WARNING);
        }

        // Validation runs after every sql part is set and before any text is assembled.
        queryBuilder.validateSqlQueryParts();
        StringBuilder sb = new StringBuilder("SELECT ").append(queryBuilder.buildDistinctPart())
                .append(StringUtils.join(queryBuilder.sqlSelectFields.values(), ", ")).append("\n FROM ")
                .append(queryBuilder.buildTablesJoinQuery());
        if (!CommonUtils.isEmpty(queryBuilder.sqlWhereQueryPart)) {
            sb.append("\n WHERE ").append(queryBuilder.sqlWhereQueryPart);
        }
        if (!CommonUtils.isEmpty(queryBuilder.sqlGroupByQueryPart)) {
            sb.append("\n GROUP BY ").append(queryBuilder.sqlGroupByQueryPart);
        }
        // Distinct fields take priority: each becomes a SimpleOrder, so distinct fields a and b
        // produce an ORDER BY over a, then b. In that case the ordering built above and the
        // ignoreOrderBy flag are not used.
        if (!queryBuilder.distinctFields.isEmpty()) {
            sb.append("\n ORDER BY ")
                    .append(queryBuilder.normalizeQueryFieldNames(OrderStatementFactory.joinOrderStatements(queryBuilder.distinctFields.stream().map(SimpleOrder::new).collect(Collectors.toList())), true, false, 0));
        } else if (!queryBuilder.ignoreOrderBy && !CommonUtils.isEmpty(queryBuilder.sqlOrderByQueryPart)) {
            sb.append("\n ORDER BY ").append(queryBuilder.sqlOrderByQueryPart);
        }

        // Parameter placeholders are resolved only on the finished text, after all clauses have
        // been appended.
        return queryBuilder.resolveQueryParameters(sb.toString());
    }

    @Override
    public String getCountQuery(QueryBuilder queryBuilder) {
        // Unlike getQuery, the count path calls no prepareQuery, so it fails fast here when no
        // entity description is set.
        if (queryBuilder.eDescription == null) {
            throw new IllegalArgumentException("Невозможно построить запрос: Описание таблицы не задано. Нужно задать имя таблицы или использовать метод selectSql(String sql) для выполнения уже сформированного sql-запроса");
        }

        String textQuery = null;
        if (!CommonUtils.isEmpty(queryBuilder.whereQueryParts) || !CommonUtils.isEmpty(textQuery)) {
            queryBuilder.sqlWhereQueryPart =
                    SQLUtils.appendQuery(queryBuilder.normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(queryBuilder.whereQueryParts)), textQuery);
        }

        if (!CommonUtils.isEmpty(queryBuilder.groupByQuery)) {
            queryBuilder.sqlGroupByQueryPart = queryBuilder.normalizeQueryFieldNames(queryBuilder.groupByQuery);
        }

        // Returns a single COUNT(1) value. With a GROUP BY part, the database returns one count
        // per group instead.
        StringBuilder sb = new StringBuilder("SELECT ").append("COUNT(1)").append("\n FROM ")
                .append(queryBuilder.buildTablesJoinQuery());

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
        // Same precondition as the count query: an entity description is required.
        if (queryBuilder.eDescription == null) {
            throw new IllegalArgumentException("Невозможно построить запрос: Описание таблицы не задано. Нужно задать имя таблицы или использовать метод selectSql(String sql) для выполнения уже сформированного sql-запроса");
        }

        String textQuery = null;
        if (!CommonUtils.isEmpty(queryBuilder.whereQueryParts) || !CommonUtils.isEmpty(textQuery)) {
            queryBuilder.sqlWhereQueryPart =
                    SQLUtils.appendQuery(queryBuilder.normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(queryBuilder.whereQueryParts)), textQuery);
        }

        if (!CommonUtils.isEmpty(queryBuilder.groupByQuery)) {
            queryBuilder.sqlGroupByQueryPart = queryBuilder.normalizeQueryFieldNames(queryBuilder.groupByQuery);
        }

        // The inner SELECT 1 is wrapped in EXISTS, giving a single boolean row; its closing
        // parenthesis is appended only after the WHERE and GROUP BY parts.
        StringBuilder sb = new StringBuilder("SELECT ").append("EXISTS ")
                .append("(").append("SELECT ").append(1)
                .append("\n FROM ")
                .append(queryBuilder.buildTablesJoinQuery());

        if (!CommonUtils.isEmpty(queryBuilder.sqlWhereQueryPart)) {
            sb.append("\n WHERE ").append(queryBuilder.sqlWhereQueryPart);
        }
        if (!CommonUtils.isEmpty(queryBuilder.sqlGroupByQueryPart)) {
            sb.append("\n GROUP BY ").append(queryBuilder.sqlGroupByQueryPart);
        }

        // Closes the EXISTS parenthesis. It must come after the optional clauses so they stay
        // inside the subquery.
        sb.append(")");
        return queryBuilder.resolveQueryParameters(sb.toString());
    }
}
