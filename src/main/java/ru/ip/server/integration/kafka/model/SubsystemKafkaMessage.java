/*
 * Kafka message for subsystem consumers that adds nothing to the base message. The no-argument
 * constructor sets no fields of its own.
 */
package ru.ip.server.integration.kafka.model;

import java.sql.Timestamp;
import java.util.Map;

public class SubsystemKafkaMessage extends KafkaBaseMessage {

    public SubsystemKafkaMessage() {
    }

    public SubsystemKafkaMessage(String tableName, Integer messageId, Timestamp timestamp, Map<String, Object> fields) {
        super(tableName, messageId, timestamp, fields);
    }
}
