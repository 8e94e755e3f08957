/*
 * Caches WizardTransition objects by id, each made from the wizard transition table row with that
 * id, in a Guava LoadingCache bounded at 10000 entries, so entries are evicted past that size.
 * Callers use the single instance returned by getInstance. Entity events reach it through
 * refreshByEntity and removeByEntity, which use the changed row's key value as the transition id.
 */
package ru.ip.server.cache.wizard;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.EntityCacheInterface;
import ru.ip.server.cache.IntegerKeyCacheInterface;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.wizard.WizardTransition;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш переходов мастера (wizard_transition) по id
 */
public class WizardTransitionCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WizardTransitionCache.class.getName());
    private static final WizardTransitionCache instance = new WizardTransitionCache(10000L);

    LoadingCache<Integer, WizardTransition> cache;
    CacheLoader<Integer, WizardTransition> loader = new CacheLoader<Integer, WizardTransition>() {
        @Override
        public WizardTransition load(@Nonnull Integer id) {
            return new WizardTransition(QueryUtils.getRecordById(EntityNameConstants.WIZARD_TRANSITION_NAME, id));
        }
    };

    public static WizardTransitionCache getInstance() {
        return instance;
    }

    private WizardTransitionCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public WizardTransition get(Integer key) {
        try {
            // On a miss the loader runs in this thread and its result is stored. Concurrent
            // requests for the same id wait for that one load.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load WizardTransition with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load WizardTransition with ID=" + key + " from cache.");
        }
    }

    @Override
    public void put(Integer id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        if (id != null) {
            cache.refresh(id);
        }
    }

    @Override
    public void remove(Integer id) {
        // Only drops the entry; the next get reloads it from the table.
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // The row's own key is the transition id, so a changed transition row reloads only itself.
        refresh(entityDTO.getKeyValue());
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        remove(entityDTO.getKeyValue());
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
