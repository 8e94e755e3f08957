/*
 * Caches one EntityButtons object per pair of entity type and display type, keyed by a tag that
 * CacheUtils builds from the type ID and the display type's name. The loader turns the name back
 * into a DisplayType with DisplayType.fromString, so getName and fromString must map onto each
 * other. The entity hooks read the changed row's entityTypeId and displayMode fields and reload
 * that pair.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.access.EntityButtons;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.DisplayType;

public class EntityButtonCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityButtonCache.class.getName());

    /**
     * Holds up to 10000 pairs, each expiring 600 seconds (10 minutes) after it was written.
     */
    private static final EntityButtonCache instance = new EntityButtonCache(10000L, 600L);

    public static EntityButtonCache getInstance() {
        return instance;
    }

    LoadingCache<String, EntityButtons> cache;

    CacheLoader<String, EntityButtons> loader = new CacheLoader<String, EntityButtons>() {

        @Override
        public EntityButtons load(@Nonnull String accessTag) {
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            Integer entityTypeId = Integer.parseInt(keys[0]);
            DisplayType displayType = DisplayType.fromString(keys[1]);
            return new EntityButtons(entityTypeId, displayType);
        }

    };

    private EntityButtonCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public EntityButtons get(Integer entityTypeId, DisplayType displayType) {
        try {
            // A null displayType fails on getName inside the try and is reported as a
            // ServerException. In remove and refresh the same call sits outside any try and throws
            // NullPointerException.
            return cache.get(CacheUtils.getTagByKeys(entityTypeId, displayType.getName()));
        } catch (Exception e) {
            log.error("Failed to load EntityButtons not found for entityTypeId=" + entityTypeId + " and displayType=" + displayType + " from cache.", e);
            throw new ServerException("Failed to load EntityButtons not found for entityTypeId=" + entityTypeId + " and displayType=" + displayType + " from cache.");
        }
    }

    public void remove(Integer entityTypeId, DisplayType displayType) {
        log.info("remove EntityButtonsCache for entityTypeId=" + entityTypeId + ", displayType=" + displayType);
        cache.invalidate(CacheUtils.getTagByKeys(entityTypeId, displayType.getName()));
    }

    @Override
    public void put(String id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String cacheId) {
        cache.refresh(cacheId);
    }

    @Override
    public void remove(String cacheId) {
        cache.invalidate(cacheId);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getAsInteger("entityTypeId");
        // displayMode is parsed into a DisplayType, and refresh then uses its getName, which is
        // the same form that get puts into the tag.
        DisplayType displayType = DisplayType.fromString(entityDTO.getAsString("displayMode"));
        refresh(entityTypeId, displayType);
    }

    public void refresh(Integer entityTypeId, DisplayType displayType) {
        // Guava keeps returning the old buttons during the reload and keeps them if the reload
        // fails. A pair that is not yet cached is loaded now.
        cache.refresh(CacheUtils.getTagByKeys(entityTypeId, displayType.getName()));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        refreshByEntity(entityDTO);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

}
