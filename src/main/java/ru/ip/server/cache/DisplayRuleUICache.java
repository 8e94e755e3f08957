/*
 * Keeps, per display ID, the map of string keys to rule ID lists that
 * RuleUtils.getSearchFormUIEventRuleIds returns, in one shared Guava LoadingCache. get loads on a
 * miss, and put, refresh, remove and the entity hooks reload or drop entries after the data
 * changes. The entity hooks take their key from the row's DISPLAYSETTINGSID field.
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

public class DisplayRuleUICache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayRuleUICache.class.getName());

    /**
     * Created when the class initialises, it holds up to 10000 displays, and each entry expires
     * 300 seconds (5 minutes) after it was written.
     */
    private static final DisplayRuleUICache instance = new DisplayRuleUICache(10000L, 300L);

    public static DisplayRuleUICache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Map<String, List<Integer>>> cache;

    /**
     * Field initialisers run before the constructor body, so this loader already exists when the
     * constructor passes it to build.
     */
    CacheLoader<Integer, Map<String, List<Integer>>> loader = new CacheLoader<Integer, Map<String, List<Integer>>>() {

        @Override
        public Map<String, List<Integer>> load(@Nonnull Integer displayId) {
            return RuleUtils.getSearchFormUIEventRuleIds(displayId);
        }

    };

    private DisplayRuleUICache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public Map<String, List<Integer>> get(Integer displayId) {
        try {
            // Loader exceptions, a null ID and a null map from the loader all end here. The caller
            // gets a ServerException, and the original cause stays only in the log.
            return cache.get(displayId);
        } catch (Exception e) {
            log.error("Failed to load DisplayRuleUICache with ID " + displayId + " from cache.", e);
            throw new ServerException("Failed to load DisplayRuleUICache with ID " + displayId + " from cache.");
        }
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads on the caller's thread, bypassing the cache, then overwrites any existing
            // entry.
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
        refresh(entityDTO.getAsInteger("DISPLAYSETTINGSID"));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        refresh(entityDTO.getAsInteger("DISPLAYSETTINGSID"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

}
