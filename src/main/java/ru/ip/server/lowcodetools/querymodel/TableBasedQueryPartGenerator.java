/*
 * Builds the SQL pieces of a query from entity descriptions by rewriting each entity field
 * reference as a physical column of the numbered table ("batch") that stores it. Batch 0 is the
 * entity's main source, and any higher batch is a separate table joined on the key column and a
 * batch column. The tableFieldBatches map records, per alias in system case, which batches the
 * query uses, and createLeftJoinQuery joins only those. The constructor registers batches from
 * tables, select fields, joins, group-by and order-by in advance, and the string-building methods
 * register any further batches they meet.
 */
package ru.ip.server.lowcodetools.querymodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.lowcodetools.querymodel.model.GroupBy;
import ru.ip.server.lowcodetools.querymodel.model.Join;
import ru.ip.server.lowcodetools.querymodel.model.OrderBy;
import ru.ip.server.lowcodetools.querymodel.model.QueryPart;
import ru.ip.server.lowcodetools.querymodel.model.SelectField;
import ru.ip.server.lowcodetools.querymodel.model.Table;
import ru.ip.server.lowcodetools.querymodel.model.TableField;
import ru.ip.server.lowcodetools.querymodel.model.Where;
import ru.ip.server.utils.CommonUtils;

/**
 * Генератор запроса, использующий для выполнения запроса исходные таблицы.
 */
public class TableBasedQueryPartGenerator extends AbstractQueryPartGenerator {
    /**
     * Уникальные значения batch для таблиц запроса (key-alias).
     */
    Map<String, Set<Integer>> tableFieldBatches = new HashMap<>();

    /**
     * The superclass constructor must run first because registration reads queryPart and
     * aliasEntityMap; after it, every table alias has at least batch 0 registered.
     */
    public TableBasedQueryPartGenerator(QueryPart queryPart) {
        super(queryPart);
        initializeRegisteredBatches();
    }

    /**
     * Custom fields are free SQL, so they go through the same alias.field rewriting as WHERE
     * conditions; plain fields are resolved through the throwing lookup, so an unknown field name
     * fails here.
     */
    @Override
    String selectField2String(SelectField selectField) {
        if (selectField.isCustomField()) {
            return normalizeQuery(selectField.getFieldName());
        }
        EntityDescription entityDescription = aliasEntityMap.get(selectField.getTableAlias());
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(selectField.getFieldName());
        //регистрация для получения запроса из batch таблиц
        registerFieldBatch(selectField.getTableAlias(), entityField.getSqlBatch());

        String internalAlias = getInternalAlias(selectField.getTableAlias(), entityField);
        // Example: alias o, field stored in batch 1 as column amount, function sum, field alias
        // total gives sum(X.amount) as total, where X is toSystemCase("o_b1").
        if (selectField.getFunction() != null) {
            return selectField.getFunction() + "(" + internalAlias + "." + entityField.getSqlFieldName() + ") as " + selectField.getFieldAlias();
        } else {
            return internalAlias + "." + entityField.getSqlFieldName() + " as " + selectField.getFieldAlias();
        }
    }

    /**
     * Получить внутренний алиас для таблицы.
     */
    private String getInternalAlias(String tableAlias, EntityField entityField) {
        return getInternalAlias(tableAlias, entityField.getSqlBatch());
    }

    /**
     * The alias is the query alias plus "_b" and the batch number, so o with batch 2 becomes
     * toSystemCase("o_b2"), and batch 0 names the main source.
     */
    private String getInternalAlias(String tableAlias, Integer batchNo) {
        return CommonUtils.toSystemCase(tableAlias + "_b" + batchNo);
    }

    @Override
    String getFromPartByFirstTable(Table firstTable) {
        // With no joins, the FROM part is just the first table with the batch tables it needs.
        return createLeftJoinQuery(firstTable.getAlias());
    }

    @Override
    String getFromPartByJoins() {
        //перебираем связанные таблицы и формируем по ним соединения
        List<String> registeredJoinedParts = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        getOrderedJoins().forEach(join -> {
            // The condition is built before any createLeftJoinQuery call for this join, so the
            // batches of both join fields are registered in time to be joined.
            String joinCondition = getJoinCondition(join);
            // The first unseen left alias is written bare, as the start of the FROM part, and is
            // not repeated by later joins.
            if (!registeredJoinedParts.contains(join.getTableAlias1())) {
                registeredJoinedParts.add(join.getTableAlias1());
                stringBuilder.append(createLeftJoinQuery(join.getTableAlias1()));
            }
            // The right side is added once, with the join type and this join's condition; when
            // both aliases were already added, only the batch registration in getJoinCondition
            // takes effect.
            if (!registeredJoinedParts.contains(join.getTableAlias2())) {
                registeredJoinedParts.add(join.getTableAlias2());
                String rJoinedPart = createLeftJoinQuery(join.getTableAlias2());
                stringBuilder.append("\n ").append(join.getType()).append(" JOIN ").append(rJoinedPart).append(" on ").append(joinCondition);
            }
        });
        return stringBuilder.toString();
    }

    /**
     * Получить условие соединения двух таблиц.
     */
    private String getJoinCondition(Join join) {
        // Without custom join text, both fields must exist in their entities, otherwise the
        // throwing lookups abort generation.
        if (CommonUtils.isEmpty(join.getJoinQuery())) {
            EntityField leftField = getEntityFieldOrThrowException(join.getTableAlias1(), join.getFieldName1());
            EntityField rightField = getEntityFieldOrThrowException(join.getTableAlias2(), join.getFieldName2());

            registerFieldBatch(join.getTableAlias1(), leftField.getSqlBatch());
            registerFieldBatch(join.getTableAlias2(), rightField.getSqlBatch());

            String leftTableInternalAlias = getInternalAlias(join.getTableAlias1(), leftField);
            String rightTableInternalAlias = getInternalAlias(join.getTableAlias2(), rightField);
            //простое соединение по одному полю, берем его из join model
            return leftTableInternalAlias + "." + leftField.getSqlFieldName() + " = " + rightTableInternalAlias + "." + rightField.getSqlFieldName();
        }

        // Custom join text may name entity fields as alias.field, which are rewritten to internal
        // aliases and columns.
        return normalizeQuery(join.getJoinQuery());

    }

    /**
     * Получить запрос для таблицы сущности (строка для секции FROM запроса).
     */
    String createLeftJoinQuery(String tableAlias) {
        EntityDescription eDescription = aliasEntityMap.get(tableAlias);
        if (eDescription == null) {
            throw new ValidationException(String.format("table with alias %s not found!", tableAlias));
        }
        // The batch-0 alias is the one that every batch table joins against, whatever the source
        // type.
        String mainTableAlias = getInternalAlias(tableAlias, 0);
        StringBuilder joinTables = new StringBuilder();
        // The parameterised query check comes first, so such a source becomes an inline subquery
        // even if it also counts as a query source.
        if (eDescription.isQuerySourceTypeWithParameters()) {
            //источник - sql запрос с параметрами, подставляется как подзапрос
            joinTables.append("(").append(eDescription.getSqlQuery()).append(") ").append(mainTableAlias);
        } else if (eDescription.isQuerySourceType()) {
            //источник - запрос, используется его представление
            joinTables.append(eDescription.getWorkspaceName()).append(".").append(eDescription.getViewName()).append(" ").append(mainTableAlias);
        } else if (eDescription.isTableSourceType()) {
            joinTables.append(getInternalTableNameWithAlias(tableAlias, eDescription, 0));
        }
        String pkSqlFieldName = eDescription.getKeySqlFieldName();
        // Batches run from 1 to batchCount minus 1; for example, with batchCount 3 and registered
        // batches {0, 2}, only batch 2 is joined.
        for (Integer batch = 1; batch < eDescription.getBatchCount(); batch++) {
            //просто так джоинить нельзя, даже если в запросе не нужна таблица, а сущность изменяется - это приведет к умножению сущности
            if (tableFieldBatches.get(CommonUtils.toSystemCase(tableAlias)).contains(batch)) {
                String attrTableAlias = getInternalAlias(tableAlias, batch);
                //LEFT JOIN <таблица batch> MAIN_SUBJECT_b1 ON MAIN_SUBJECT_b0.<pk>=MAIN_SUBJECT_b1.<pk> AND MAIN_SUBJECT_b1.batch=1
                joinTables.append("\n LEFT JOIN ").append(getInternalTableNameWithAlias(tableAlias, eDescription, batch)).append(" ON ").append(mainTableAlias).append(".").append(pkSqlFieldName).append("=").append(attrTableAlias).append(".").append(pkSqlFieldName)
                        .append(" AND ").append(attrTableAlias).append(".").append("batch").append("=").append(batch);
            }
        }
        return joinTables.toString();
    }

    /**
     * Имя таблицы с алиасом для сущности, batch.
     *
     * @param tableAlias         алиас таблицы
     * @param entityDescription  описание таблицы
     * @param batch              номер пакета
     * @return имя таблицы с алиасом для сущности
     */
    String getInternalTableNameWithAlias(String tableAlias, EntityDescription entityDescription, Integer batch) {
        // The table name comes from the entity description for the given batch, followed by that
        // batch's internal alias.
        return entityDescription.getSqlFullTableName(batch) + " " + getInternalAlias(tableAlias, batch);
    }

    @Override
    String groupBy2String(GroupBy groupBy) {
        // No batch is registered here; the field's batch is already known from the constructor's
        // pre-registration of group-by fields.
        EntityField entityField = aliasEntityMap.get(groupBy.getTableAlias()).getEntityFieldOrThrowException(groupBy.getFieldName());
        String internalTableAlias = getInternalAlias(groupBy.getTableAlias(), entityField);
        return internalTableAlias + "." + entityField.getSqlFieldName();
    }

    @Override
    String orderBy2String(OrderBy orderBy) {
        // Like group-by, order-by fields rely on constructor registration; the direction text is
        // appended unchanged.
        EntityField entityField = aliasEntityMap.get(orderBy.getTableAlias()).getEntityFieldOrThrowException(orderBy.getFieldName());
        String internalTableAlias = getInternalAlias(orderBy.getTableAlias(), entityField);
        return internalTableAlias + "." + entityField.getSqlFieldName() + " " + orderBy.getDirection();
    }

    @Override
    String normalizeWhereQuery(Where where) {
        // A missing Where or an empty condition becomes 1=1, so the caller can always emit a WHERE
        // clause.
        if (where == null || CommonUtils.isEmpty(where.getSqlCondition())) {
            //если нет условий отбора
            return "1=1";
        }
        return normalizeQuery(where.getSqlCondition());
    }

    /**
     * Замена полей сущностей на поля исходных таблиц.
     *
     * @param sqlQuery sql запрос
     * @return обработанный запрос
     */
    private String normalizeQuery(String sqlQuery) {
        String result = sqlQuery;
        // Every occurrence is returned, including duplicates; a later duplicate finds nothing left
        // to replace.
        List<TableField> fieldMatches = findFieldMatches(aliasEntityMap.keySet(), sqlQuery);
        //сортируем по длине поля
        fieldMatches = fieldMatches.stream().sorted(Comparator.comparing(TableField::getLength).reversed()).collect(Collectors.toList());
        // Longest references are replaced first, so t.name_full is rewritten before t.name can
        // match its prefix and break it.
        for (TableField tableField : fieldMatches) {
            String replacement = getSqlReplacement(tableField);
            // The lookbehind stops a match inside a longer identifier, so alias t does not match
            // in xt.name; quoting keeps dots and dollar signs literal.
            result = result.replaceAll("(?<![a-zA-Z0-9_])" + Pattern.quote(tableField.getFieldWithTableAlias()), Matcher.quoteReplacement(replacement));
        }
        return result;
    }

    /**
     * Получить sql-представление для поля сущности.
     *
     * @param tableField поле сущности
     * @return строка представления поля в sql
     */
    String getSqlReplacement(TableField tableField) {
        EntityDescription entityDescription = aliasEntityMap.get(tableField.getTableAlias());
        // References to unknown aliases or fields stay as written, so other dotted SQL text passes
        // through untouched.
        if (entityDescription == null) {
            return tableField.getFieldWithTableAlias();
        }
        EntityField entityField = entityDescription.getEntityField(tableField.getFieldName());
        if (entityField == null) {
            return tableField.getFieldWithTableAlias();
        }
        // A field first seen in free SQL has its batch registered here; only batches registered
        // before createLeftJoinQuery runs for that alias are joined.
        registerFieldBatch(tableField.getTableAlias(), entityField.getSqlBatch());

        String internalAlias = getInternalAlias(tableField.getTableAlias(), entityField);

        return internalAlias + "." + entityField.getSqlFieldName();
    }

    /**
     * Aliases are joined with | as regex alternatives without quoting, so each alias is read as a
     * regex fragment.
     */
    public static List<TableField> findFieldMatches(Collection<String> aliasList,String queryString) {
        List<TableField> matches = new ArrayList<>();

        // Составляем регулярное выражение для поиска всех вхождений строк aliasList в queryString
        String aliasRegex = "(?<![a-zA-Z0-9_])(" + String.join("|", aliasList) + ")";

        // A match is an alias, a dot and a word of letters, digits or underscores, for example
        // o.amount, parsed into alias and field.
        Pattern fieldPattern = Pattern.compile(aliasRegex + "\\.[a-zA-Z0-9_]+");
        Matcher matcher = fieldPattern.matcher(queryString);

        while (matcher.find()) {
            matches.add(TableField.parse(matcher.group(0)));
        }

        return matches;
    }

    /**
     * Инициализация уникальных пакетов, которые используются в запросе.
     */
    private void initializeRegisteredBatches() {
        tableFieldBatches = new HashMap<>();
        // Batch 0 for each table makes the main source always present and gives every alias an
        // entry in the map.
        queryPart.getTables().forEach(table -> registerFieldBatch(table.getAlias(), 0));
        queryPart.getSelectFields().forEach(this::registerFieldBatch);
        // Joins, group-by and order-by may be null in the model, hence the Optional guards; select
        // fields and tables are read directly.
        Optional.ofNullable(queryPart.getJoins()).ifPresent(joins -> joins.forEach(join -> {
            registerFieldBatch(new TableField(join.getTableAlias1(), join.getFieldName1()));
            registerFieldBatch(new TableField(join.getTableAlias2(), join.getFieldName2()));
        }));
        Optional.ofNullable(queryPart.getGroupBy()).ifPresent(groupByList -> groupByList.forEach(this::registerFieldBatch));
        Optional.ofNullable(queryPart.getOrderBy()).ifPresent(orderByList -> orderByList.forEach(this::registerFieldBatch));
    }

    private void registerFieldBatch(String tableAlias, Integer batchNo) {
        // A field with no batch number adds nothing, so the map keeps only real batch indexes.
        if (batchNo == null) {
            return;
        }
        // Keys are stored in system case, matching the lookup in createLeftJoinQuery regardless of
        // how callers spell the alias.
        tableAlias = CommonUtils.toSystemCase(tableAlias);
        Set<Integer> usedBatches = tableFieldBatches.get(tableAlias);
        if (usedBatches == null) {
            usedBatches = new HashSet<>();
            usedBatches.add(batchNo);
            tableFieldBatches.put(tableAlias, usedBatches);
        } else {
            usedBatches.add(batchNo);
        }
    }

    /**
     * Unlike the throwing lookups used later, this variant silently skips an unknown alias or
     * field, so pre-registration never fails and errors surface when strings are built.
     */
    private void registerFieldBatch(TableField tableField) {
        //если таблицы или поля нет, то регистрировать нечего
        Optional.ofNullable(aliasEntityMap.get(tableField.getTableAlias()))
                .map(entityDescription -> entityDescription.getEntityField(tableField.getFieldName()))
                .ifPresent(entityField -> registerFieldBatch(tableField.getTableAlias(), entityField.getSqlBatch()));
    }
}
