package ru.ip.server.integration.kafka.model;

import java.util.List;

/**
 * The same messages sent to several topics at once; the lists are not copied.
 */
public class MultiTopicsMessage {
    private final List<String> topics;
    private final List<KafkaBaseMessage> messages;

    public MultiTopicsMessage(List<String> topics, List<KafkaBaseMessage> messages) {
        this.topics = topics;
        this.messages = messages;
    }

    public List<String> getTopics() {
        return topics;
    }

    public List<KafkaBaseMessage> getMessages() {
        return messages;
    }
}
