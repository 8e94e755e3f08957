package ru.ip.server.integration.kafka.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One page of subsystem messages read from a topic; hasMore tells that another page is waiting.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubsystemMessageListResponse {
    private List<SubsystemKafkaMessage> messages = new ArrayList<>();
    private boolean hasMore;

    public List<SubsystemKafkaMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<SubsystemKafkaMessage> messages) {
        this.messages = messages;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
