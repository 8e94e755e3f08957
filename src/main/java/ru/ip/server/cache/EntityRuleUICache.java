/*
 * Caches, for each entity type id, the map of rule id lists that RuleUtils.getUIEventRuleIds
 * builds. One shared instance holds up to 10000 entries, and each entry expires 300 seconds after
 * it was written, so a stale map lasts at most that long even without an explicit refresh. Entity
 * change hooks and the integer-key methods all act on the same entity type id key.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.RuleUtils;

public class EntityRuleUICache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityRuleUICache.class.getName());
    private final static EntityRuleUICache instance = new EntityRuleUICache(10000L,300L);

    LoadingCache<Integer, Map<String, List<Integer>>> cache;

    CacheLoader<Integer, Map<String, List<Integer>>> loader = new CacheLoader<Integer, Map<String, List<Integer>>>() {
        @Override
        public Map<String, List<Integer>> load(@Nonnull Integer entityTypeId) {
            return RuleUtils.getUIEventRuleIds(entityTypeId);
        }
    };

    public static EntityRuleUICache getInstance() {
        return instance;
    }

    private EntityRuleUICache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * A miss loads the value synchronously. Any failure is logged with its cause and rethrown as a
     * ServerException without the cause attached.
     */
    public Map<String, List<Integer>> get(Integer entityTypeId) {
        try {
            return cache.get(entityTypeId);
        } catch (Exception e) {
            log.error("Failed to load EntityRuleUICache with ID " + entityTypeId + " from cache.", e);
            throw new ServerException("Failed to load EntityRuleUICache with ID " + entityTypeId + " from cache.");
        }
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads through the same loader as a cache miss and stores the result, replacing any
            // existing map. A loader failure becomes a ServerException.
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
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Only the ENTITYTYPEID field of the changed record is used, so any change reloads that
        // type's whole map.
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        // Reloads the type's map instead of invalidating it, so the entry is rebuilt from the
        // current rows.
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
