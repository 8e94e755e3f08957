/*
 * Holds WorkspaceKafkaSettings per workspace id, at most about 1000 entries, each built on a miss
 * by the WorkspaceKafkaSettings constructor from the id. There is no name lookup. Callers read
 * with get, and use put, refresh, remove and invalidateAll to reload or drop a workspace's
 * settings.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.Log;

/**
 * Кэш активных настроек Kafka рабочей области по workspaceId
 */
public class WorkspaceKafkaSettingsCache implements IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WorkspaceKafkaSettingsCache.class.getName());
    private static final WorkspaceKafkaSettingsCache instance = new WorkspaceKafkaSettingsCache(1000L);

    LoadingCache<Integer, WorkspaceKafkaSettings> cache;
    /**
     * Used by the cache on a miss and directly by put.
     */
    CacheLoader<Integer, WorkspaceKafkaSettings> loader = new CacheLoader<Integer, WorkspaceKafkaSettings>() {
        @Override
        public WorkspaceKafkaSettings load(@Nonnull Integer workspaceId) {
            return new WorkspaceKafkaSettings(workspaceId);
        }
    };

    public static WorkspaceKafkaSettingsCache getInstance() {
        return instance;
    }

    private WorkspaceKafkaSettingsCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public WorkspaceKafkaSettings get(Integer workspaceId) {
        try {
            // Any failure, including a null workspaceId, is logged with its cause and rethrown as
            // ServerException without it.
            return cache.get(workspaceId);
        } catch (Exception e) {
            log.error("Failed to load WorkspaceKafkaSettings with workspaceId=" + workspaceId + " from cache.", e);
            throw new ServerException("Failed to load WorkspaceKafkaSettings with workspaceId=" + workspaceId + " from cache.");
        }
    }

    @Override
    public void put(Integer id) {
        try {
            // Builds the settings now and replaces the entry; if building throws, the old entry
            // stays.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        cache.refresh(id);
    }

    @Override
    public void remove(Integer id) {
        // The next get builds the settings again through the loader.
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
