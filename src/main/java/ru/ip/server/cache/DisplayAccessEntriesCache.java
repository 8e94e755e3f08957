/*
 * Caches, per display id, the list of active access map rows for that display, each wrapped in a
 * DisplayAccessEntry. On a miss, the loader runs one query against displayaccessmap and keeps the
 * resulting list. The entity hooks refresh or drop the list for the displayId column of a changed
 * access row.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ru.ip.server.access.DisplayAccessEntry;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class DisplayAccessEntriesCache implements EntityCacheInterface {

    private static final Log log = Log.getLogger(DisplayAccessEntriesCache.class.getName());
    /**
     * The shared instance keeps up to 10,000 displays with no time-based expiry, so a list stays
     * until a hook, an explicit refresh or remove, or size eviction replaces it.
     */
    private static final DisplayAccessEntriesCache instance = new DisplayAccessEntriesCache(10_000L);

    @SuppressWarnings("NullableProblems")
    LoadingCache<Integer, List<DisplayAccessEntry>> cache;

    CacheLoader<Integer, List<DisplayAccessEntry>> loader = new CacheLoader<Integer, List<DisplayAccessEntry>>() {
        @Override
        public List<DisplayAccessEntry> load(Integer displayId) throws Exception {
            // Only rows with isActive=1 are read, so deactivating a row takes effect once the
            // display's entry is refreshed.
            List<EntityDTO> accessMaps = QueryUtils.select()
                .from("displayaccessmap")
                .where("isActive=1 and displayId=:_d_id")
                .bind("_d_id", displayId)
                .getRecordList();
            return accessMaps.stream()
                .map(DisplayAccessEntry::new)
                .collect(Collectors.toList());
        }
    };


    public static DisplayAccessEntriesCache getInstance() {
        return instance;
    }

    private DisplayAccessEntriesCache(final Long maximumSize, final Long expirationInterval) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
            .build(loader);
    }

    private DisplayAccessEntriesCache(final Long maximumSize) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .build(loader);
    }

    /**
     * Any load failure, including a failing query, is logged with its cause and rethrown as a
     * ServerException with the display id in the message.
     */
    public List<DisplayAccessEntry> get(Integer key) {
        try {
            return this.cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load DisplayAccessEntriesCache with ID " + key + " from cache.", e);
            throw new ServerException("Failed to load DisplayAccessEntriesCache with ID " + key + " from cache.");
        }
    }


    public void refresh(Integer displayId) {
        this.cache.refresh(displayId);
    }

    public void remove(Integer displayId) {
        this.cache.invalidate(displayId);
    }

    /**
     * The hook reads displayId from the changed access map row, so the list of the display it
     * belongs to is reloaded; Guava keeps the old list if the reload fails.
     */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        this.refresh(
            entityDTO.getAsInteger("displayId")
        );
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        this.remove(entityDTO.getAsInteger("displayId"));
    }

    @Override
    public void invalidateAll() {
        this.cache.invalidateAll();
    }
}
