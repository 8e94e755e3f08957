/*
 * Holds one user's active Kafka topic short names, loaded by getByUserId from kafkatopic rows with
 * isActive=1; UserTopicCache keeps one of these per user.
 */
package ru.ip.server.integration.kafka;

import java.util.Collections;
import java.util.List;

import ru.ip.server.utils.QueryUtils;

public class UserTopic {

    private final Integer userId;
    private final List<String> topics;

    public UserTopic(Integer userId, List<String> topicNames) {
        this.userId = userId;
        // The list is wrapped, not copied, so callers can't change it through getTopics().
        this.topics = Collections.unmodifiableList(topicNames);
    }

    public Integer getUserId() {
        return userId;
    }

    public List<String> getTopics() {
        return topics;
    }

    public static UserTopic getByUserId(Integer userId) {
        List<String> shortNames = QueryUtils.select()
                .from("kafkatopic")
                .where("userId=:_u_id and isActive=1")
                .bind("_u_id", userId).getShortNames();
        return new UserTopic(userId, shortNames);
    }
}
