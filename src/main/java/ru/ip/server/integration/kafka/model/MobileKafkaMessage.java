/*
 * Kafka message for mobile consumers. It carries the base message's table name, id, timestamp and
 * field map, plus the KafkaEntityRecordAction for that record.
 */
package ru.ip.server.integration.kafka.model;

import java.sql.Timestamp;
import java.util.Map;

import ru.ip.server.integration.kafka.KafkaEntityRecordAction;

public class MobileKafkaMessage extends KafkaBaseMessage {
    /**
     * Package-visible, so classes in this package can read it without calling getAction.
     */
    KafkaEntityRecordAction action;

    public MobileKafkaMessage(String tableName, Integer messageId, Timestamp timestamp, Map<String, Object> fields,
                              KafkaEntityRecordAction action) {
        super(tableName, messageId, timestamp, fields);
        this.action = action;
    }

    public KafkaEntityRecordAction getAction() {
        return action;
    }
}
