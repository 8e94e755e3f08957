/*
 * A mutable bean. The no-argument constructor leaves both ids null until the setters fill them,
 * while the two-argument constructor sets both at once.
 */
package ru.ip.server.security;

/**
 * Запись, измененная при выполнении запроса: тип сущности и идентификатор.
 */
public class AffectedRecord {
    private Integer entityTypeId;
    private Integer entityId;

    public AffectedRecord() {
    }

    public AffectedRecord(Integer entityTypeId, Integer entityId) {
        this.entityTypeId = entityTypeId;
        this.entityId = entityId;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }
}
