package ru.ip.server.database.sql.model;

/**
 * Simple ORDER BY expression consisting of a field name and a direction.
 *
 */
public class SimpleOrder extends OrderStatement {

    /** Field name. */
    private final String fieldName;
    /** Ascending or descending. */
    private final String direction;

    /**
     * Constructor.
     *
     * @param fieldName Field name.
     * @param direction Ascending or descending.
     */
    public SimpleOrder(String fieldName, String direction) {
        this.fieldName = fieldName;
        this.direction = direction;
    }

    /**
     * Constructor.
     *
     * @param fieldName Field name.
     */
    public SimpleOrder(String fieldName) {
        // Defaults to ascending, the same as asc(fieldName).
        this(fieldName, "asc");
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the direction
     */
    public String getDirection() {
        return direction;
    }

    @Override
    public String toOrderPart() {
        // The direction is appended as given, e.g. "name" and "desc" give "name desc".
        return fieldName + " " + direction;
    }

    @Override
    public boolean equals(OrderStatement orderStatement) {
        // Equality ignores case in both parts, so "NAME DESC" equals "name desc"; a null field
        // name or direction here throws NullPointerException.
        if (!(orderStatement instanceof SimpleOrder))
            return false;

        SimpleOrder simpleOrder = (SimpleOrder) orderStatement;
        // Проверяем совпадение полей
        return fieldName.equalsIgnoreCase(simpleOrder.getFieldName()) && 
            direction.equalsIgnoreCase(simpleOrder.getDirection());
    }

    /**
     * Ascending order.
     *
     * @param fieldName Field name.
     */
    public static SimpleOrder asc(String fieldName) {
        return new SimpleOrder(fieldName, "asc");
    }

    /**
     * Descending order.
     *
     * @param fieldName Field name.
     */
    public static SimpleOrder desc(String fieldName) {
        return new SimpleOrder(fieldName, "desc");
    }

}
