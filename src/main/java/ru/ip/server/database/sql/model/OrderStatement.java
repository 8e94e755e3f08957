package ru.ip.server.database.sql.model;

/**
 * Incapsulation of ORDER BY in select statements.
 *
 */
public abstract class OrderStatement {
    
    /**
     * @return ORDER BY expression to use in query.
     */
    public abstract String toOrderPart();
    
    /**
     * Compare current object to another order statement.
     * @param orderStatement object to compare with
     * @return true if orderStatement equals to this, else false
     */
    public abstract boolean equals(OrderStatement orderStatement);
    
    /**
     * @return field name
     */
    public abstract String getFieldName();
}
