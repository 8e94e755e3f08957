package ru.ip.server.cache.reflection;

import java.util.Arrays;

import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.UserTopicCache;

/**
 * Drops the cached Kafka settings of the workspaces and the users' topics when a Kafka settings or
 * topic row changes; they are read anew on their next use.
 */
public final class KafkaSettingsCacheUpdater extends CacheUpdaterClass {

    public KafkaSettingsCacheUpdater() {
        super(Arrays.asList("kafkaDataSettings", "sys_kafkaLinkedDataSettings", "kafkatopic"));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        onUpdate(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        WorkspaceKafkaSettingsCache.getInstance().invalidateAll();
        UserTopicCache.getInstance().invalidateAll();
    }

    @Override
    public void onDelete(EntityDTO entity) {
        onUpdate(entity);
    }
}
