package ru.ip.server.database.sql.model;

import java.util.Collections;
import java.util.List;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;

/**
 * Order by a CASE WHEN expression over a list of field values.
 *
 */
public class CaseWhenOrder extends OrderStatement {

    /** Field name. */
    private final String fieldName;

    /** Order values for this field. */
    private final List<?> values;

    /** Data type of the values. */
    private final SystemDataType dataType;

    /** Nulls first. */
    private final boolean nullsFirst;

    /**
     * Constructor.
     *
     * @param fieldName Field name.
     * @param values Order values for this field.
     * @param dataType Data type of the values.
     */
    public CaseWhenOrder(String fieldName, List<?> values, SystemDataType dataType) {
        // Nulls go last unless the four-argument constructor asks otherwise.
        this(fieldName, values, dataType, false);
    }

    /**
     * Constructor.
     *
     * @param fieldName Field name.
     * @param values Order values for this field.
     * @param dataType Data type of the values.
     * @param nullsFirst Nulls first.
     */
    public CaseWhenOrder(String fieldName, List<?> values, SystemDataType dataType, boolean nullsFirst) {
        this.fieldName = fieldName;
        // A read-only view over the caller's list, not a copy, so later changes to that list still
        // show here; a null list throws NullPointerException.
        this.values = Collections.unmodifiableList(values);
        this.dataType = dataType;
        this.nullsFirst = nullsFirst;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }
    
    /**
     * @return the values
     */
    public List<?> getValues() {
        return values;
    }

    /**
     * @return the dataType
     */
    public SystemDataType getDataType() {
        return dataType;
    }

    /**
     * @return the nullsFirst
     */
    public boolean isNullsFirst() {
        return nullsFirst;
    }

    @Override
    public String toOrderPart() {
        // The SQL text is built entirely by SQLUtils from the field, the values, their type and
        // the nulls flag.
        return SQLUtils.createOrderByCase(fieldName, values, dataType, nullsFirst);
    }

    @Override
    public boolean equals(OrderStatement orderStatement) {
        // Two case orders count as equal when their field names match ignoring case; the values,
        // the data type and the nulls flag are not compared.
        if (!(orderStatement instanceof CaseWhenOrder))
            return false;
        CaseWhenOrder caseWhenOrder = (CaseWhenOrder) orderStatement;
        // Проверяем совпадение полей
        return fieldName.equalsIgnoreCase(caseWhenOrder.getFieldName());
    }

}
