/*
 * Converts between ORDER BY text and OrderStatement objects. Parsing splits a clause on ", " and
 * classifies each piece by its word count as a SimpleOrder or a CustomOrder. Joining renders
 * statements back separated by ", ", optionally wrapping an entity's boolean fields in coalesce so
 * nulls sort as false. setDirection rebuilds simple and case-when orders for a new direction.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.model.CaseWhenOrder;
import ru.ip.server.database.sql.model.CustomOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.utils.CommonUtils;

public class OrderStatementFactory {

    private OrderStatementFactory() {
    }

    /**
     * An empty list yields null rather than an empty string.
     */
    public static String joinOrderStatements(List<OrderStatement> orderStatementList) {
        if (CommonUtils.isEmpty(orderStatementList)) {
            return null;
        }
        return orderStatementList.stream()
                .map(OrderStatement::toOrderPart)
                .collect(Collectors.joining(", "));
    }

    public static String joinOrderStatements(EntityDescription entityDescription, List<OrderStatement> orderStatementList) {
        if (entityDescription == null || CommonUtils.isEmpty(orderStatementList)) {
            return joinOrderStatements(orderStatementList);
        }
        return orderStatementList.stream()
                .map(orderStatement -> getDataTypeBasedOrderStatementPart(entityDescription, orderStatement))
                .collect(Collectors.joining(", "));
    }

    public static String getDataTypeBasedOrderStatementPart(EntityDescription entityDescription, OrderStatement orderStatement) {
        if (entityDescription == null || !(orderStatement instanceof SimpleOrder)) {
            return orderStatement.toOrderPart();
        }

        // Only a SimpleOrder whose field resolves to a BOOLEAN entity field is rewritten. For
        // example, field flag ordered desc becomes "coalesce(flag, false)" desc. The lookup uses
        // the order's field name, while the rewrite uses entityField.getFieldName().
        EntityField entityField = entityDescription.getEntityField(orderStatement.getFieldName());
        if (entityField != null && SystemDataType.BOOLEAN.equals(entityField.getSystemDataType())) {
            return new SimpleOrder("coalesce(" + entityField.getFieldName() + ", false)",
                    ((SimpleOrder)orderStatement).getDirection()).toOrderPart();
        } else {
            return orderStatement.toOrderPart();
        }
    }

    public static List<OrderStatement> parseOrderByToOrderStatements(String orderByQuery) {
        if (orderByQuery == null || orderByQuery.isEmpty()) {
            return new ArrayList<>();
        }

        // Splits only on a comma followed by one space. So "a asc,b desc" stays one piece, and
        // with three words it becomes a CustomOrder.
        return Stream.of(orderByQuery.split(", "))
                .map(OrderStatementFactory::parseOrderByPart)
                .collect(Collectors.toList());
    }

    public static OrderStatement parseOrderByPart(String orderByPart) {
        // Repeated spaces are collapsed before counting words, so "name   desc" gives
        // SimpleOrder(name, desc). Three or more words keep the original untrimmed text.
        String normalizedPart = orderByPart.trim().replaceAll(" +", " ");
        String[] parts = normalizedPart.split(" ");
        if (parts.length == 1) {
            return new SimpleOrder(parts[0]);
        } else if (parts.length == 2) {
            return new SimpleOrder(parts[0], parts[1]);
        } else {
            return new CustomOrder(orderByPart);
        }
    }

    public static OrderStatement fromPagingOrder(PagingOrder pagingOrder) {
        return new SimpleOrder(pagingOrder.getFieldName(), pagingOrder.getDirection());
    }

    public static OrderStatement setDirection(OrderStatement orderStatement, String direction) {
        if (orderStatement instanceof SimpleOrder) {
            SimpleOrder originalOrder = (SimpleOrder) orderStatement;
            return new SimpleOrder(originalOrder.getFieldName(), direction);
        }
        if (orderStatement instanceof CaseWhenOrder) {
            // For desc, the values are copied and reversed, so [A, B, C] becomes [C, B, A] with
            // the descending flag set. Any other direction returns the input unchanged.
            boolean isDescOrder = "desc".equalsIgnoreCase(direction);
            if (!isDescOrder) {
                return orderStatement;
            }
            CaseWhenOrder caseWhenOrder = (CaseWhenOrder) orderStatement;
            List<?> values = new ArrayList<>(caseWhenOrder.getValues());
            Collections.reverse(values);
            return new CaseWhenOrder(caseWhenOrder.getFieldName(), values, caseWhenOrder.getDataType(), isDescOrder);
        }
        // Other kinds, such as CustomOrder, ignore the direction.
        return orderStatement;
    }
}
