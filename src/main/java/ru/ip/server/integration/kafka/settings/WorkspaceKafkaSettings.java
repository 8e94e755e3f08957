/*
 * Loads and indexes the active Kafka settings rows of one workspace into four maps. The maps hold
 * base and linked settings for user consumers (consumer type other than SUBSYSTEM) and base and
 * linked settings for subsystem consumers. Each map is keyed by the table name passed through
 * toSystemCase. The loading constructor runs four queries in order: base rows for a group, then
 * the linked rows whose settingsId is among that group's base ids. Table lookups check a group's
 * base map first and fall back to its linked map.
 */
package ru.ip.server.integration.kafka.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.integration.kafka.ConsumerType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkspaceKafkaSettings {
    private final Integer workspaceId;

    private final Map<String, KafkaDataSettings> userBaseDataSettings;
    private final Map<String, KafkaLinkedDataSettings> userLinkedDataSettings;
    private final Map<String, KafkaDataSettings> subsystemBaseDataSettings;
    private final Map<String, KafkaLinkedDataSettings> subsystemLinkedDataSettings;

    public WorkspaceKafkaSettings(Integer workspaceId) {
        this.workspaceId = workspaceId;
        // LinkedHashMaps keep the sortOrder order returned by the queries. Re-putting a table
        // keeps its first position but takes the later value.
        userBaseDataSettings = new LinkedHashMap<>();
        userLinkedDataSettings = new LinkedHashMap<>();
        subsystemBaseDataSettings = new LinkedHashMap<>();
        subsystemLinkedDataSettings = new LinkedHashMap<>();

        // Shared by all four queries: active rows of this workspace only.
        QueryWherePart wherePart = new QueryWherePart("isActive=1 and workspaceId=:_ws_id",
                "_ws_id", workspaceId);
        SimpleOrder sortOrder = SimpleOrder.asc("sortOrder");
        // One-element string array holding SUBSYSTEM's name, bound to both the "not in" and the
        // "in" condition so the base rows split into two separate groups. Under SQL null rules, a
        // row with a null consumerType matches neither condition and lands in neither map.
        TypedValueArray valueArray = new TypedValueArray(SystemDataType.STRING, Collections.singletonList(ConsumerType.SUBSYSTEM.name()));
        // Each KafkaDataSettings built here also runs its own query for its linked rows in its
        // constructor, separate from the linked query below.
        QueryUtils.select()
                .from("kafkaDataSettings")
                .where(wherePart)
                .andWhere(new QueryWherePart("consumerType not in (:_ex_types)", "_ex_types", valueArray))
                .orderBy(sortOrder)
                .getRecordList()
                .stream()
                .map(KafkaDataSettings::new)
                .forEach(settings -> registerKafkaSettings(settings, userBaseDataSettings));

        // Skipped when there are no user base settings, so no query runs with an empty settingsId
        // list.
        if (!MapUtils.isEmpty(userBaseDataSettings)) {
            QueryUtils.select()
                    .from("sys_kafkaLinkedDataSettings")
                    .where(wherePart)
                    .andWhere(new QueryWherePart("settingsId in (:_base_ids)", "_base_ids", userBaseDataSettings.values()
                            .stream()
                            .map(KafkaSettings::getId)
                            .collect(Collectors.toList())))
                    .orderBy(sortOrder)
                    .getRecordList()
                    .stream()
                    .map(KafkaLinkedDataSettings::new)
                    .forEach(settings -> registerKafkaSettings(settings, userLinkedDataSettings));
        }

        // Same steps as above with "in" instead of "not in": only SUBSYSTEM rows and their links.
        QueryUtils.select()
                .from("kafkaDataSettings")
                .where(wherePart)
                .andWhere(new QueryWherePart("consumerType in (:_in_types)", "_in_types", valueArray))
                .orderBy(sortOrder)
                .getRecordList()
                .stream()
                .map(KafkaDataSettings::new)
                .forEach(settings -> registerKafkaSettings(settings, subsystemBaseDataSettings));

        if (!MapUtils.isEmpty(subsystemBaseDataSettings)) {
            QueryUtils.select()
                    .from("sys_kafkaLinkedDataSettings")
                    .where(wherePart)
                    .andWhere(new QueryWherePart("settingsId in (:_base_ids)", "_base_ids", subsystemBaseDataSettings.values()
                            .stream()
                            .map(KafkaSettings::getId)
                            .collect(Collectors.toList())))
                    .orderBy(sortOrder)
                    .getRecordList()
                    .stream()
                    .map(KafkaLinkedDataSettings::new)
                    .forEach(settings -> registerKafkaSettings(settings, subsystemLinkedDataSettings));
        }
    }

    /**
     * Stores the given maps as they are, without running queries. Lookups convert the table name
     * with toSystemCase, so keys in any other form are never found.
     */
    public WorkspaceKafkaSettings(Integer workspaceId, Map<String, KafkaDataSettings> userBaseDataSettings,
                                  Map<String, KafkaLinkedDataSettings> linkedDataSettings, Map<String, KafkaDataSettings> subsystemBaseDataSettings,
                                  Map<String, KafkaLinkedDataSettings> subsystemLinkedDataSettings) {
        this.workspaceId = workspaceId;
        this.userBaseDataSettings = userBaseDataSettings;
        userLinkedDataSettings = linkedDataSettings;
        this.subsystemBaseDataSettings = subsystemBaseDataSettings;
        this.subsystemLinkedDataSettings = subsystemLinkedDataSettings;
    }

    public Map<String, KafkaDataSettings> getUserBaseDataSettings() {
        return userBaseDataSettings;
    }

    public Map<String, KafkaLinkedDataSettings> getUserLinkedDataSettings() {
        return userLinkedDataSettings;
    }

    public Map<String, KafkaDataSettings> getSubsystemBaseDataSettings() {
        return subsystemBaseDataSettings;
    }

    public Map<String, KafkaLinkedDataSettings> getSubsystemLinkedDataSettings() {
        return subsystemLinkedDataSettings;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    private <T extends KafkaSettings> void registerKafkaSettings(T settings, Map<String, T> mapping) {
        // A second row for the same table overwrites the first under the same key.
        mapping.put(CommonUtils.toSystemCase(settings.getTableName()), settings);
    }

    /**
     * Returns null when the table is in neither user map. A base entry takes precedence over a
     * linked entry for the same table.
     */
    public KafkaSettings getUserKafkaSettings(String tableName) {
        String systemCaseName = CommonUtils.toSystemCase(tableName);

        if (userBaseDataSettings.containsKey(systemCaseName)) {
            return userBaseDataSettings.get(systemCaseName);
        }

        return userLinkedDataSettings.get(systemCaseName);
    }

    /**
     * Same lookup as getUserKafkaSettings, over the subsystem maps.
     */
    public KafkaSettings getSubsystemKafkaSettings(String tableName) {
        String systemCaseName = CommonUtils.toSystemCase(tableName);

        if (subsystemBaseDataSettings.containsKey(systemCaseName)) {
            return subsystemBaseDataSettings.get(systemCaseName);
        }

        return subsystemLinkedDataSettings.get(systemCaseName);
    }

    /**
     * Searches user base settings first, then subsystem base settings, and returns an empty
     * Optional when no id matches. Linked settings are not searched, and a null baseId matches
     * nothing.
     */
    public Optional<KafkaDataSettings> getBaseDataSettingsById(Integer baseId) {
        List<KafkaDataSettings> allBaseSettings = new ArrayList<>();
        allBaseSettings.addAll(userBaseDataSettings.values());
        allBaseSettings.addAll(subsystemBaseDataSettings.values());

        return allBaseSettings.stream()
                      .filter(settings -> settings.getId().equals(baseId))
                      .findFirst();
    }
}
