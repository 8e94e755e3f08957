/*
 * Caches, for each entity type and event pair, the ordered list of active rule ids stored in the
 * ENTITYRULE table. The cache key is itself a WHERE clause: getCacheQuery turns the pair into a
 * condition string, and the loader selects ruleId with that condition, sorted by sortOrder. One
 * shared instance holds up to 100000 entries with no time expiry, so an entry changes only through
 * refresh, remove, put, invalidateAll or size eviction.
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

public class EntityRuleCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityRuleCache.class.getName());
    private final static EntityRuleCache instance = new EntityRuleCache(100000L);

    LoadingCache<String, List<Integer>> cache;

    CacheLoader<String, List<Integer>> loader = new CacheLoader<String, List<Integer>>() {
        @Override
        public List<Integer> load(@Nonnull String cacheQuery) {
            return QueryUtils.select("ruleId").from(EntityNameConstants.ENTITYRULE).where(cacheQuery).orderBy("sortOrder").getIntegerList();
        }
    };

    public static EntityRuleCache getInstance() {
        return instance;
    }

    private EntityRuleCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * On a miss the loader runs in the calling thread. A load failure is logged with its stack
     * trace and rethrown as a ServerException that carries only the message.
     */
    public List<Integer> get(Integer entityTypeId, Integer eventId) {
        try {
            return cache.get(getCacheQuery(entityTypeId, eventId));
        } catch (Exception e) {
            log.error("Failed to load EntityRuleCache with ID " + getCacheQuery(entityTypeId, eventId) + " from cache.", e);
            throw new ServerException("Failed to load EntityRuleCache with ID " + getCacheQuery(entityTypeId, eventId) + " from cache.");
        }
    }

    public void refresh(Integer entityTypeId, Integer eventId) {
        // Guava reloads the entry while the old list stays visible; if the reload throws, Guava
        // logs and swallows the error and keeps the old list.
        cache.refresh(getCacheQuery(entityTypeId, eventId));
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"), entityDTO.getAsInteger("EVENTID"));
    }

    public void remove(Integer entityTypeId, Integer eventId) {
        cache.invalidate(getCacheQuery(entityTypeId, eventId));
    }

    /**
     * The same pair always yields the same string, which is what lets get, refresh and remove
     * reach one entry. For entityTypeId 5 and eventId 3 the text before case conversion is
     * "EVENTID=3 AND ENTITYTYPEID=5 AND ISACTIVE=1"; a null id becomes the text null.
     */
    private static String getCacheQuery(Integer entityTypeId, Integer eventId) {
        String query = "EVENTID=" + eventId + " AND ENTITYTYPEID=" + entityTypeId + " AND ISACTIVE=1";
        return CommonUtils.toSystemCase(query);
    }

    @Override
    public void put(String id) {
        try {
            // The id is used verbatim as the WHERE clause, so it matches the entry that get reads
            // only if it equals the output of getCacheQuery.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String id) {
        cache.refresh(id);
    }

    @Override
    public void remove(String id) {
        cache.invalidate(id);
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        // Reloads the entry for the entity's ENTITYTYPEID and EVENTID instead of dropping it.
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"), entityDTO.getAsInteger("EVENTID"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
