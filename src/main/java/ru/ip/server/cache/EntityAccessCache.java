/*
 * Caches one EntityAccess object per entity type and user pair, creating it with new
 * EntityAccess(entityTypeId, userId) on a miss. Callers use the typed get, refresh and remove with
 * the two IDs, or the string variants with a tag already built by CacheUtils.getTagByKeys. Unlike
 * the other caches here, it implements no entity hook interface, so dropping stale entries is left
 * to its callers.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class EntityAccessCache {

    private static final Log log = Log.getLogger(EntityAccessCache.class.getName());

    /**
     * Up to 1000000 pairs are held, each expiring 600 seconds (10 minutes) after it was written.
     * This bounds how long a change in access data goes unseen without remove or refresh.
     */
    private static final EntityAccessCache instance = new EntityAccessCache(1000000L, 600L);

    public static EntityAccessCache getInstance() {
        return instance;
    }

    LoadingCache<String, EntityAccess> cache;

    CacheLoader<String, EntityAccess> loader = new CacheLoader<String, EntityAccess>() {

        @Override
        public EntityAccess load(@Nonnull String accessTag) {
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            // Both tag parts must be decimal integers, in the order entity type then user.
            // Otherwise parseInt throws, and the caller of get sees a ServerException.
            Integer entityTypeId = Integer.parseInt(keys[0]);
            Integer userId = Integer.parseInt(keys[1]);
            return new EntityAccess(entityTypeId, userId);
        }

    };

    private EntityAccessCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    private EntityAccessCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public EntityAccess get(Integer entityTypeId, Integer userId) {
        try {
            return cache.get(CacheUtils.getTagByKeys(entityTypeId, userId));
        } catch (Exception e) {
            log.error("Failed to load EntityAccess not found for entityTypeId=" + entityTypeId + " and userId=" + userId + " from cache.", e);
            throw new ServerException("Failed to load EntityAccess not found for entityTypeId=" + entityTypeId + " and userId=" + userId + " from cache.");
        }
    }

    public void remove(Integer entityTypeId, Integer userId) {
        log.info("remove EntityAccessCache for entityTypeId=" + entityTypeId + ", updated_by_id=" + userId);
        // Drops the entry at once, so the next get builds a new EntityAccess. refresh instead
        // keeps the old one in use until the reload finishes.
        cache.invalidate(CacheUtils.getTagByKeys(entityTypeId, userId));
    }

    public void put(String id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void refresh(String id) {
        cache.refresh(id);
    }

    public void remove(String id) {
        cache.invalidate(id);
    }

    public void refresh(Integer entityTypeId, Integer userId) {
        cache.refresh(CacheUtils.getTagByKeys(entityTypeId, userId));
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

}
