/*
 * Caches VersionedEntityMetadata per entity type and localization in one Guava LoadingCache,
 * reached through a single static instance. Callers pass an entity type id. The current
 * localization from ContextUtils is joined with it into a string key. On a miss, the loader splits
 * that key and wraps the entity description that CacheManager returns. removeById drops every
 * cached localization of one entity type, and invalidateAll empties the whole cache.
 */
package ru.ip.server.rest.v2.meta.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.meta.version.VersionedEntityMetadata;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

public class VersionedEntityMetadataCache {

    private static final Log log =  Log.getLogger(VersionedEntityMetadataCache.class);

    /**
     * Built when the class is initialised: at most 10000 entries, each expiring 60 seconds after
     * it was written.
     */
    private static final VersionedEntityMetadataCache instance = new VersionedEntityMetadataCache(10000L, 60L);

    LoadingCache<String, VersionedEntityMetadata> cache;

    CacheLoader<String, VersionedEntityMetadata> loader = new CacheLoader<String, VersionedEntityMetadata>() {
        @Override
        public VersionedEntityMetadata load(@Nonnull String key) {
            // Only the first key part, the entity type id, is read here; the remaining parts of
            // the key keep entries apart but are not passed to the metadata.
            String[] keyParts = CacheUtils.getKeysByTag(key);
            Integer entityTypeId = CastUtils.getIntegerValue(keyParts[0]);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);

            return new VersionedEntityMetadata(entityDescription);
        }
    };

    public static VersionedEntityMetadataCache getInstance() {
        return instance;
    }

    private VersionedEntityMetadataCache(Long maxSize, Long expirationInterval) {
        // maximumSize counts entries, and expireAfterWrite is measured from load, not from the
        // last read.
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
    }

    public VersionedEntityMetadata get(Integer entityTypeId) {
        String key = CacheUtils.getTagByKeys(entityTypeId, ContextUtils.getLocalization());

        return get(key);
    }

    /**
     * Expects a key in the composite form that get(Integer) builds. Guava wraps loader failures,
     * and they are rethrown here as ServerException carrying the cause message.
     */
    public VersionedEntityMetadata get(String key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load VersionedEntityMetadata with entityTypeId=" + key + " from cache.", e);
            throw new ServerException("Failed to load VersionedEntityMetadata with entityTypeId=" + key + " from cache: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    public void removeById(Integer entityTypeId) {
        cache.invalidateAll(getKeysByEntityTypeId(entityTypeId));
    }

    /**
     * The trailing semicolon keeps ids apart: for id 42 the prefix "42;" matches "42;..." keys but
     * not "421;...". Keys are collected into a list before invalidateAll is given them.
     */
    private List<String> getKeysByEntityTypeId(Integer entityTypeId) {
        String keyPrefix = entityTypeId + ";";

        return cache.asMap().keySet().stream().filter(k -> k.startsWith(keyPrefix)).collect(Collectors.toList());
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

}
