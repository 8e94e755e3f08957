/*
 * Wraps a list of Kafka messages so they can be handled as one batch. The list reference is stored
 * as given, without copying.
 */
package ru.ip.server.integration.kafka.model;

import java.util.List;

public class MobileBatchMessage {
    private final List<KafkaBaseMessage> messages;

    public MobileBatchMessage(List<KafkaBaseMessage> messages) {
        this.messages = messages;
    }

    public List<KafkaBaseMessage> getMessages() {
        return messages;
    }
}
