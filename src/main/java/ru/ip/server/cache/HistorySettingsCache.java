/*
 * Caches HistorySettings by entity type id, since the change hooks key entries by the entityTypeId
 * field. One shared instance holds up to 10000 entries, each expiring 600 seconds after it was
 * written. The hooks keep the cache in step with changes to entity types and their fields. Only
 * active, non-abstract types are reloaded; removing a type drops its entry, and removing a field
 * rebuilds its owner's entry.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.audit.HistorySettings;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class HistorySettingsCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(HistorySettingsCache.class.getName());
    private final static HistorySettingsCache instance = new HistorySettingsCache(10000L, 600L);

    LoadingCache<Integer, HistorySettings> cache;

    private HistorySettingsCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }
    
    private HistorySettingsCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public static HistorySettingsCache getInstance() {
        return instance;
    }

    /**
     * Instance field initializers run before either constructor body, so loader is already set
     * when the constructors pass it to build, even though it is declared below them.
     */
    CacheLoader<Integer, HistorySettings> loader = new CacheLoader<Integer, HistorySettings>() {
        @Override
        public HistorySettings load(Integer settingsId) throws Exception {
            return new HistorySettings(settingsId);
        }
    };

    /**
     * A load failure is logged with its cause and rethrown as a ServerException that carries only
     * the message.
     */
    public HistorySettings get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load HistorySettings with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load HistorySettings with ID=" + key + " from cache.");
        }
    }

    @Override
    public void put(Integer settingsId) {
        HistorySettings settings = new HistorySettings(settingsId);
        cache.put(settingsId, settings);
    }

    /**
     * Stores a ready value as given, without loading; it replaces any existing entry and restarts
     * the 600-second expiry.
     */
    public void put(Integer key, HistorySettings value) {
        cache.put(key, value);
    }

    @Override
    public void refresh(Integer recordId) {
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getEntityTypeId();

        // An ENTITYTYPE record is reloaded only if it is active and not abstract; a missing
        // isAbstract value counts as false.
        if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYTYPE)
                && entityDTO.isActive()
                && !entityDTO.getAsBooleanNullSub("isAbstract", false)) {
            refresh(entityDTO.getAsInteger("entityTypeId"));
        } else if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYFIELD) && QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .where("entityTypeId=" + entityDTO.getAsInteger("entityTypeId") + " and isActive=1 and isAbstract=0")
                .isExist()) {
            refresh(entityDTO.getAsInteger("entityTypeId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getEntityTypeId();

        // Deleting an entity type drops its entry outright. Deleting a field instead reloads the
        // owner's settings, so they lose that field.
        if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYTYPE)) {
            remove(entityDTO.getAsInteger("entityTypeId"));
        } else if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYFIELD)) {
            refresh(entityDTO.getAsInteger("entityTypeId"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
