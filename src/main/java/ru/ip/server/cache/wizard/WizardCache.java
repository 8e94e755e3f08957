/*
 * Holds Wizard objects by id in a Guava LoadingCache that builds each one, on its first request,
 * from the wizard table row with that id, and keeps up to 10000 entries. Callers reach it only
 * through the single instance. A lookup by short name first turns the name into an id through
 * CacheManager. The entity-change methods take the changed row's key value, so a changed wizard
 * row is reloaded and a deleted one is evicted, to be read again on its next request.
 */
package ru.ip.server.cache.wizard;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityCacheInterface;
import ru.ip.server.cache.IntegerKeyCacheInterface;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш мастеров (wizard) по id; запись строится из строки таблицы wizard
 */
public class WizardCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WizardCache.class.getName());
    private static final WizardCache instance = new WizardCache(10000L);

    LoadingCache<Integer, Wizard> cache;
    /**
     * Runs on a miss, on put and on refresh. It is a field initializer, so it is already set when
     * the constructor passes it to build.
     */
    CacheLoader<Integer, Wizard> loader = new CacheLoader<Integer, Wizard>() {
        @Override
        public Wizard load(@Nonnull Integer id) {
            return new Wizard(QueryUtils.getRecordById(EntityNameConstants.WIZARD_NAME, id));
        }
    };

    public static WizardCache getInstance() {
        return instance;
    }

    private WizardCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public Wizard get(Integer key) {
        try {
            // Any failure is logged with its cause and rethrown as a ServerException that carries
            // only the message. This includes a loader error and the NullPointerException Guava
            // raises for a null key.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Wizard with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Wizard with ID=" + key + " from cache.");
        }
    }

    public Wizard get(String shortName) {
        return get(CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.WIZARD_NAME, shortName));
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
