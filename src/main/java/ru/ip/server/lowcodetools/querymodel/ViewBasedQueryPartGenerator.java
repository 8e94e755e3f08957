/*
 * Builds the SQL pieces of a query against each entity's generated view, addressed by the user's
 * own alias, so field references are emitted as written, with no rewriting or batch tracking. The
 * FROM part is built from views named by aliasEntityMap, and join, select, order and group parts
 * are plain string concatenation.
 */
package ru.ip.server.lowcodetools.querymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.ip.server.lowcodetools.querymodel.model.GroupBy;
import ru.ip.server.lowcodetools.querymodel.model.Join;
import ru.ip.server.lowcodetools.querymodel.model.OrderBy;
import ru.ip.server.lowcodetools.querymodel.model.QueryPart;
import ru.ip.server.lowcodetools.querymodel.model.SelectField;
import ru.ip.server.lowcodetools.querymodel.model.Table;
import ru.ip.server.lowcodetools.querymodel.model.Where;
import ru.ip.server.utils.CommonUtils;

/**
 * Генератор запроса, который использует автоматические представления.
 */
public class ViewBasedQueryPartGenerator extends AbstractQueryPartGenerator {
    public ViewBasedQueryPartGenerator(QueryPart queryPart) {
        super(queryPart);
    }

    @Override
    String selectField2String(SelectField selectField) {
        // The function check comes first, so a custom field with a function is wrapped and aliased
        // like any other field.
        if (selectField.getFunction() != null) {
            return selectField.getFunction() + "(" + selectField.getFieldWithTableAlias() + ") as " + selectField.getFieldAlias();
        } else {
            if (selectField.isCustomField()) {
                // A custom field without a function is returned as written, with no "as" alias
                // added.
                return selectField.getFieldName();
            }
            return selectField.getFieldWithTableAlias() + " as " + selectField.getFieldAlias();
        }
    }

    @Override
    String getFromPartByFirstTable(Table firstTable) {
        return getViewWithAlias(firstTable.getAlias());
    }

    @Override
    String getFromPartByJoins() {
        //для inner join не важно, а для left join результат зависит от последовательности выполнения
        //перебираем связанные таблицы и формируем по ним соединения
        List<String> registeredJoinedParts = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        // Views are deduplicated by their full "view as alias" text; a join whose both sides are
        // already present adds nothing.
        getOrderedJoins().forEach(join -> {
            String leftPart = getViewWithAlias(join.getTableAlias1());
            String rightPart = getViewWithAlias(join.getTableAlias2());
            //каждое представление присоединяется только один раз
            if (!registeredJoinedParts.contains(leftPart)) {
                registeredJoinedParts.add(leftPart);
                stringBuilder.append(leftPart);
            }
            if (!registeredJoinedParts.contains(rightPart)) {
                registeredJoinedParts.add(rightPart);
                // The condition is computed only when the right view is added, and follows it in
                // an "on" clause.
                stringBuilder.append("\n  ").append(join.getType()).append(" JOIN ").append(rightPart)
                        .append(" on ").append(getJoinCondition(join));
            }
        });
        return stringBuilder.toString();
    }

    /**
     * Условие соединения таблиц.
     * @param join данные по джоину
     * @return условие соединения
     */
    String getJoinCondition(Join join) {
        // Custom join text is used verbatim; otherwise the two aliased fields are compared for
        // equality.
        if (!CommonUtils.isEmpty(join.getJoinQuery())) {
            return join.getJoinQuery();
        }
        return join.getTableAlias1() + "." + join.getFieldName1() + " = " + join.getTableAlias2() + "." + join.getFieldName2();
    }

    private String getViewWithAlias(String tableAlias) {
        // The view name comes from the entity description, and the query alias is kept so aliased
        // field references resolve against it.
        return aliasEntityMap.get(tableAlias).getViewFullName() + " as " + tableAlias;
    }

    @Override
    String orderBy2String(OrderBy orderBy) {
        String fieldToOrder = orderBy.getFieldWithTableAlias();
        if (orderBy.getFunction() != null) {
            fieldToOrder = orderBy.getFunction() + "(" + fieldToOrder + ")";
        }
        // The direction goes through CommonUtils.emptySub with "asc" as the fallback value.
        return fieldToOrder + " " + CommonUtils.emptySub(orderBy.getDirection(), "asc");
    }

    @Override
    String normalizeWhereQuery(Where where) {
        // Only a null Where or a null condition yields 1=1; any other condition string is passed
        // through unchanged.
        return Optional.ofNullable(where).map(Where::getSqlCondition).orElse("1=1");
    }

    @Override
    String groupBy2String(GroupBy groupBy) {
        return groupBy.getFieldWithTableAlias();
    }

}
