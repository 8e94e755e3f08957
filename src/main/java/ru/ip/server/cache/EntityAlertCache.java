/*
 * Caches, per entity type ID, the list of active alert IDs read from the alert table, with no time
 * expiry. The entity hooks reload or drop an entry only when the changed record is itself an
 * alert. They use that alert's entityTypeId field as the key, so adding or editing one alert
 * refreshes the alert list of the type it belongs to.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityAlertCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityAlertCache.class.getName());

    /**
     * Holds at most 10000 entity types, and entries stay until they are refreshed, removed,
     * cleared or evicted by size.
     */
    private static final EntityAlertCache instance = new EntityAlertCache(10000L);

    public static EntityAlertCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, List<Integer>> cache;

    CacheLoader<Integer, List<Integer>> loader = new CacheLoader<Integer, List<Integer>>() {

        @Override
        public List<Integer> load(@Nonnull Integer entityTypeId) {
            // Example: key 15 yields the condition isActive=1 and entityTypeId=15.
            return QueryUtils.select("alertId")
                    .from(EntityNameConstants.ALERT)
                    .where("isActive=1 and entityTypeId=" + entityTypeId)
                    .getIntegerList();
        }

    };

    private EntityAlertCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public List<Integer> get(Integer key) {
        try {
            // Query failures and a null key are logged with their cause and rethrown as a
            // ServerException.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load EntityAlertCache with ID " + key + " from cache.", e);
            throw new ServerException("Failed to load EntityAlertCache with ID " + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId) {
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    /**
     * A failed load here is logged with its cause and swallowed. Any cached entry is dropped so the
     * next get loads it again, and the caller gets no exception.
     */
    @Override
    public void put(Integer id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            log.error("Failed to put EntityAlert data with id=" + id + " to cache.", e);
            cache.invalidate(id);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Example: saving an alert whose entityTypeId field is 15 reloads the cached list for key
        // 15. Saving a record of any other type does nothing here.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ALERT)) {
            refresh(entityDTO.getAsInteger("entityTypeId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ALERT)) {
            remove(entityDTO.getAsInteger("entityTypeId"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

}
