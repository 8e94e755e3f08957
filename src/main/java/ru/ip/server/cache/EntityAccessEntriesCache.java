/*
 * Caches, per entity type ID, the list of EntityAccessEntry objects built from the active rows of
 * the entity access map table for that type. There is no time expiry, so an entry changes only
 * through refresh, remove, invalidateAll or size eviction. The entity hooks call refresh and
 * remove with the changed row's entityTypeId field.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccessEntry;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class EntityAccessEntriesCache implements EntityCacheInterface {

    private static final Log log = Log.getLogger(EntityAccessEntriesCache.class.getName());

    /**
     * Holds at most 10000 entity types. Beyond that Guava evicts entries, and they are loaded
     * again on the next get.
     */
    private static final EntityAccessEntriesCache instance = new EntityAccessEntriesCache(10000L);

    public static EntityAccessEntriesCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, List<EntityAccessEntry>> cache;

    CacheLoader<Integer, List<EntityAccessEntry>> loader = new CacheLoader<Integer, List<EntityAccessEntry>>() {

        @Override
        public List<EntityAccessEntry> load(@Nonnull Integer entityTypeId) {
            List<EntityDTO> accessMaps = QueryUtils.select()
                    .from(EntityNameConstants.ENTITYACCESSMAP)
                    .where("isActive=1 and entityTypeId=:_et_id")
                    .bind("_et_id", entityTypeId)
                    .getRecordList();
            // If no active rows match, the stream yields an empty list, and that empty list is
            // cached like any other result, so get does not fail for a type without entries.
            return accessMaps.stream().map(EntityAccessEntry::new).collect(Collectors.toList());
        }

    };

    private EntityAccessEntriesCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public List<EntityAccessEntry> get(Integer key) {
        try {
            // A null key or a failing query reaches the caller as a ServerException, with the
            // cause kept only in the log.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load EntityAccessEntriesCache with ID " + key + " from cache.", e);
            throw new ServerException("Failed to load EntityAccessEntriesCache with ID " + key + " from cache.");
        }
    }

    public void refresh(Integer entityTypeId) {
        cache.refresh(entityTypeId);
    }

    public void remove(Integer entityTypeId) {
        cache.invalidate(entityTypeId);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        refresh(entityDTO.getAsInteger("entityTypeId"));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        remove(entityDTO.getAsInteger("entityTypeId"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

}
