/*
 * Describes how a display's list is grouped by one field and how the groups are ordered. One
 * constructor takes a ready OrderStatement. The other builds everything from an EntityDTO and
 * picks either a CASE WHEN ordering over listed values or a simple ordering on one field.
 */
package ru.ip.server.presentation;

import java.util.List;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.model.CaseWhenOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class DisplayListGrouping {

    private final Integer displayId;
    private final String fieldName;
    private final Boolean ignoreSorting;
    private final OrderStatement orderStatement;


    /**
     * These names are matched against the stored orderDirection text; only VALUES changes how the
     * order is built.
     */
    public enum OrderType {
        ALPHABETIC, VALUES
    }


    public DisplayListGrouping(Integer displayId, String fieldName, OrderStatement orderStatement) {
        this.displayId = displayId;
        this.fieldName = CommonUtils.toSystemCase(fieldName);
        this.orderStatement = orderStatement;
        // Building the grouping directly never ignores sorting.
        this.ignoreSorting = false;
    }

    public DisplayListGrouping(EntityDTO entityDTO) {
        this.displayId = entityDTO.getAsInteger("displayId");
        this.fieldName = CommonUtils.toSystemCase(entityDTO.getAsString("fieldName"));
        this.ignoreSorting = entityDTO.getAsBooleanNullSub("ignoreSorting", false);

        String orderByField = entityDTO.getAsString("orderByField");
        OrderType orderDirection = CommonUtils.searchEnumItemByName(OrderType.class, entityDTO.getAsString("orderDirection"));

        // Because the constant is on the left, a null direction (for example one that did not
        // match any name) takes the else branch and yields a SimpleOrder. For example,
        // "ALPHABETIC" gives a SimpleOrder on orderByField.
        if (OrderType.VALUES.equals(orderDirection)) {
            String valuesString = entityDTO.getAsString("orderByValues");
            // The values are stored as a single string and split into a list here. The CASE WHEN
            // ordering compares them as STRING values.
            List<String> values = CastUtils.getStringArray(valuesString);
            orderStatement = new CaseWhenOrder(orderByField, values, SystemDataType.STRING);

        } else {
            orderStatement = new SimpleOrder(orderByField);
        }
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Boolean getIgnoreSorting() {
        return ignoreSorting;
    }

    public OrderStatement getOrderStatement() {
        return orderStatement;
    }


}
