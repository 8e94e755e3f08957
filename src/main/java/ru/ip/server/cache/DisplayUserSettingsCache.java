/*
 * Caches DisplayUserSettings objects under one string tag that CacheUtils builds from a display
 * ID, a user ID and a favorites ID. The typed get, refresh and remove methods build the tag from
 * the three IDs, and the loader splits it back and creates the settings from them. The order
 * displayId, userId, favoritesId must therefore match in both directions. The entity hooks react
 * only to rows of the DisplayUserSettings table.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.utils.CastUtils;

public class DisplayUserSettingsCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayUserSettingsCache.class.getName());

    /**
     * Up to 1000000 tags are held, each for 120 seconds (2 minutes) after it was written.
     */
    private static final DisplayUserSettingsCache instance = new DisplayUserSettingsCache(1000000L, 120L);

    public static DisplayUserSettingsCache getInstance() {
        return instance;
    }

    LoadingCache<String, DisplayUserSettings> cache;

    CacheLoader<String, DisplayUserSettings> loader = new CacheLoader<String, DisplayUserSettings>() {

        @Override
        public DisplayUserSettings load(@Nonnull String accessTag) {
            // Each ID is read by position, so a tag with fewer than three parts fails with
            // ArrayIndexOutOfBoundsException. get then reports this as a ServerException.
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            Integer displayId = CastUtils.getIntegerValue(keys[0]);
            Integer userId = CastUtils.getIntegerValue(keys[1]);
            Integer favoritesId = CastUtils.getIntegerValue(keys[2]);
            return new DisplayUserSettings(displayId, userId, favoritesId);
        }

    };

    private DisplayUserSettingsCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public DisplayUserSettings get(Integer displayId, Integer userId, Integer favoritesId) {
        List<Object> keys = Arrays.asList(displayId, userId, favoritesId);
        try {
            return cache.get(CacheUtils.getTagByKeys(keys));
        } catch (Exception e) {
            log.error("Failed to load DisplayUserSettings with ID " + CacheUtils.getTagByKeys(keys) + " from cache.", e);
            throw new ServerException("Failed to load DisplayUserSettings with ID " + CacheUtils.getTagByKeys(keys) + " from cache.");
        }
    }

    public void refresh(Integer displayId, Integer userId, Integer favoritesId) {
        log.info("refresh DisplayUserSettingsCache for displayId=" + displayId + ", userId=" + userId + ", favoritesId=" + favoritesId);
        List<Object> keys = Arrays.asList(displayId, userId, favoritesId);
        // Guava keeps serving the old settings while the reload runs. If the reload fails, the old
        // value stays and Guava only logs the error, and a tag that is not yet cached is loaded
        // fresh.
        cache.refresh(CacheUtils.getTagByKeys(keys));
    }

    public void remove(Integer displayId, Integer userId, Integer favoritesId) {
        List<Object> keys = Arrays.asList(displayId, userId, favoritesId);
        cache.invalidate(CacheUtils.getTagByKeys(keys));
    }

    @Override
    public void put(String id) {
        try {
            // Loads on the caller's thread, bypassing the cache, then overwrites any entry. A load
            // failure is wrapped in a ServerException that keeps its cause.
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

    // Favorites are keyed by the record key, regular settings by 0
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Example: a favorites row with key 42 for display 7 and user 3 refreshes the tag for (7,
        // 3, 42), while a regular row for the same display and user refreshes (7, 3, 0).
        if ("DisplayUserSettings".equalsIgnoreCase(entityDTO.getTableName())) {
            refresh(entityDTO.getAsInteger("displayId"),
                    entityDTO.getAsInteger("userId"),
                    entityDTO.getAsBooleanNullSub("isFavorites", false) ? entityDTO.getKeyValue() : 0
            );
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if ("DisplayUserSettings".equalsIgnoreCase(entityDTO.getTableName())) {
            remove(entityDTO.getAsInteger("displayId"),
                    entityDTO.getAsInteger("userId"),
                    entityDTO.getAsBooleanNullSub("isFavorites", false) ? entityDTO.getKeyValue() : 0
            );
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

}
