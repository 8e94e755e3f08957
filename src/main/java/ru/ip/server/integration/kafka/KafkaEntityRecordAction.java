/*
 * Names what a message carries: a record insert, update or delete, the end of initial or update
 * data, or progress.
 */
package ru.ip.server.integration.kafka;

/** Действие с записью */
public enum KafkaEntityRecordAction {
    INSERT, UPDATE, DELETE, FINISH_INITIAL_DATA, FINISH_UPDATE_DATA, PROGRESS_DATA;

    public String getString(){
        return name();
    }

    /**
     * Matches case-insensitively and returns null for null or unknown names.
     */
    public static KafkaEntityRecordAction fromString(String name) {
        for (KafkaEntityRecordAction item : KafkaEntityRecordAction.values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
