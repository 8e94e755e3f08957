/*
 * Keeps WizardStep objects by id in a Guava LoadingCache of up to 10000 entries, each built on
 * first request from the wizard step table row with that id. All access goes through the single
 * instance. A row change reloads the step under the row's key value, and a deletion evicts it.
 * invalidateAll empties the cache, so every step is read again.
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
import ru.ip.server.logic.wizard.WizardStep;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш шагов мастера (wizard_step) по id
 */
public class WizardStepCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WizardStepCache.class.getName());
    private static final WizardStepCache instance = new WizardStepCache(10000L);

    LoadingCache<Integer, WizardStep> cache;
    CacheLoader<Integer, WizardStep> loader = new CacheLoader<Integer, WizardStep>() {
        @Override
        public WizardStep load(@Nonnull Integer id) {
            return new WizardStep(QueryUtils.getRecordById(EntityNameConstants.WIZARD_STEP_NAME, id));
        }
    };

    public static WizardStepCache getInstance() {
        return instance;
    }

    private WizardStepCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public WizardStep get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load WizardStep with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load WizardStep with ID=" + key + " from cache.");
        }
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads straight from the row and then stores the result, so an entry already present
            // is replaced. A load failure is wrapped in a ServerException and is not logged.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        if (id != null) {
            // Guava keeps serving the old step while it reloads, and the old step stays if the
            // reload fails. A null id is skipped.
            cache.refresh(id);
        }
    }

    @Override
    public void remove(Integer id) {
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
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
