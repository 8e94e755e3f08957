package ru.ip.server.logic.audit;

/**
 * The event a history row records; getName is the value stored in its eventType field.
 */
public enum HistoryEventType {
    CREATE,
    UPDATE,
    DELETE;

    public String getName() {
        return name();
    }
}
