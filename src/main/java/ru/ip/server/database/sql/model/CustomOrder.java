package ru.ip.server.database.sql.model;

/**
 * Raw order string for use in ORDER BY statements.
 */
public class CustomOrder extends OrderStatement {

    /** Order string. */
    private final String orderString;

    /**
     * Constructor.
     *
     * @param orderString Order string.
     */
    public CustomOrder(String orderString) {
        this.orderString = orderString;
    }

    @Override
    public String toOrderPart() {
        // Returned verbatim, so the string must already be a valid ORDER BY fragment.
        return orderString;
    }

    @Override
    public boolean equals(OrderStatement orderStatement) {
        if (!(orderStatement instanceof CustomOrder))
            return false;
        return orderString.equalsIgnoreCase(orderStatement.toOrderPart());
    }

    @Override
    public String getFieldName() {
        // There is no single field behind a raw string, so this always returns null.
        return null;
    }

}
