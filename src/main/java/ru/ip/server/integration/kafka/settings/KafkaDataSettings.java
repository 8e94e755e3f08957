/*
 * Holds one kafkaDataSettings row for data consumers: the consumer type, the user and access-group
 * field names, a user id, a group name, a data filter, topics, and the linked settings attached to
 * the row. The record constructor reads the row's columns through the base constructor and its
 * own, then loads the active sys_kafkaLinkedDataSettings rows whose settingsId is this row's id,
 * in sortOrder order. isEmpty extends the base check with the consumer type.
 */
package ru.ip.server.integration.kafka.settings;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.ConsumerType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class KafkaDataSettings extends KafkaSettings {
    /**
     * Shared instance built with the no-argument constructor and returned by KafkaSettingsFactory
     * when nothing matches. Its workspaceId, tableName and consumerType stay null, so isEmpty is
     * true.
     */
    public static final KafkaDataSettings EMPTY = new KafkaDataSettings();

    private ConsumerType consumerType;
    private List<String> userFieldNames;
    private List<String> accessGroupFieldNames;
    private Integer userId;
    private String accessGroupName;
    private String dataFilter;
    private List<String> topics;
    private List<KafkaLinkedDataSettings> linkedDataSettings;

    public KafkaDataSettings() {
    }

    public KafkaDataSettings(EntityDTO kafkaSettingsDTO) {
        super(kafkaSettingsDTO);

        // If fromString yields null, isEmpty reports these settings as empty.
        consumerType = ConsumerType.fromString(kafkaSettingsDTO.getAsString("consumerType"));
        userId = kafkaSettingsDTO.getAsInteger("userId");
        accessGroupName = kafkaSettingsDTO.getAsString("userGroup");
        // Wrapped read-only so callers of the getters cannot change these lists.
        // Collections.unmodifiableList throws NullPointerException if getStringArray returns null.
        // topics below is stored without wrapping.
        userFieldNames = Collections.unmodifiableList(kafkaSettingsDTO.getStringArray("consumersFields"));
        accessGroupFieldNames = Collections.unmodifiableList(kafkaSettingsDTO.getStringArray("consumersGroupsFields"));
        // An empty filter becomes "1=1", which holds for every row, so getDataFilter never returns
        // an empty condition.
        dataFilter = CommonUtils.emptySub(kafkaSettingsDTO.getAsString("dataFilter"), "1=1");
        topics = kafkaSettingsDTO.getStringArray("topics");

        // getId() is already filled in by the super constructor, so this query must come after it.
        // Only active links are loaded, and they are ordered by sortOrder, so linkedDataSettings
        // keeps that order.
        List<EntityDTO> linkedSettingsDTOs = QueryUtils.select()
                .from("sys_kafkaLinkedDataSettings")
                .where("settingsId=:_s_id and isActive=1")
                .orderBy(SimpleOrder.asc("sortOrder"))
                .bind("_s_id", getId())
                .getRecordList();

        linkedDataSettings = linkedSettingsDTOs.stream()
                .map(KafkaLinkedDataSettings::new)
                .collect(Collectors.toList());
    }

    @Override
    public int getOrderShift() {
        // Fixed shift of 1: with the default sortOrder 1 the absolute order is 2. A linked setting
        // with sortOrder 0 gets 0 and comes earlier, while one with sortOrder 3 gets 10003.
        return 1;
    }

    @Override
    public String getSettingsName() {
        return "kafkaDataSettings";
    }

    @Override
    public boolean isEmpty() {
        // Also empty when consumerType is null, on top of the base check for workspace and table.
        return super.isEmpty() || consumerType == null;
    }

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public List<String> getUserFieldNames() {
        return userFieldNames;
    }

    public List<String> getAccessGroupFieldNames() {
        return accessGroupFieldNames;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getAccessGroupName() {
        return accessGroupName;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public List<String> getTopics() {
        return topics;
    }

    public List<KafkaLinkedDataSettings> getLinkedDataSettings() {
        return linkedDataSettings;
    }

    @Override
    public String toString() {
        return "KafkaDataSettings#" + getId();
    }
}
