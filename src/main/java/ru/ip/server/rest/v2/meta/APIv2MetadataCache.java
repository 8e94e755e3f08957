/*
 * Holds one process-wide Guava loading cache of DisplayMetadata, keyed by a tag that joins a
 * display id with a metadata mode name. On a miss, the loader splits the tag back into id and
 * mode, takes the DisplayDescription from DisplayDescriptionCache and builds the metadata through
 * DisplayMetadataFactory. The remove methods drop both the FULL and SIMPLE entries for one
 * display, or for every active display of an entity type.
 */
package ru.ip.server.rest.v2.meta;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ip.server.cache.CacheUtils;
import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class APIv2MetadataCache {

    private static final Log log = Log.getLogger(APIv2MetadataCache.class);
    /**
     * The shared instance keeps at most 10000 entries, and each one expires 60 seconds after it is
     * loaded.
     */
    private static final APIv2MetadataCache instance = new APIv2MetadataCache(10000L, 60L);
    LoadingCache<String, DisplayMetadata> cache;

    CacheLoader<String, DisplayMetadata> loader = new CacheLoader<String, DisplayMetadata>() {
        @Override
        public DisplayMetadata load(String displayDescriptionIdAndMode) {
            // This reverses CacheUtils.getTagByKeys as used in get(Integer, DisplayMetadataMode):
            // index 0 holds the display id and index 1 the mode name. A non-numeric id makes
            // parseInt throw, which surfaces as the ServerException in get(String).
            String[] keys = CacheUtils.getKeysByTag(displayDescriptionIdAndMode);
            Integer displayDescriptionId = Integer.parseInt(keys[0]);
            DisplayMetadataMode metadataMode = CommonUtils.searchEnumItemByName(DisplayMetadataMode.class, keys[1]);
            DisplayDescription displayDescription = DisplayDescriptionCache.getInstance().get(displayDescriptionId);
            return DisplayMetadataFactory.getMetadata(displayDescription, metadataMode);
        }
    };

    public static APIv2MetadataCache getInstance() {
        return instance;
    }

    private APIv2MetadataCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public DisplayMetadata get(Integer displayId, DisplayMetadataMode metadataMode) {
        return get(CacheUtils.getTagByKeys(displayId, metadataMode.name()));
    }

    /**
     * Any loading failure is logged and rethrown as a ServerException that carries the cause
     * message. Guava does not cache failed loads, so the next call for the same key tries again.
     */
    public DisplayMetadata get(String key) {
        try {
            return cache.get(key);

        } catch (Exception e) {
            log.error("Failed to load DisplayMetadata with displayId=" + key + " from cache.", e);
            throw new ServerException("Failed to load DisplayMetadata with displayId=" + key + " from cache: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Only displays with is_active=1 for this entity type are found, and each gets both of its
     * modes invalidated.
     */
    public void removeByEntityTypeId(Integer entityTypeId) {
        List<Integer> displayIds = QueryUtils.selectSql("select displaysettings_id from system.display_b0 where entitytype_id=" + entityTypeId + " and is_active=1")
                .getIntegerList();

        for (Integer displayId : displayIds) {
            removeByDisplayId(displayId);
        }
    }

    public void removeByDisplayId(Integer displayId) {
        // Each mode is cached under its own tag, so both keys have to be invalidated separately.
        cache.invalidate(CacheUtils.getTagByKeys(displayId, DisplayMetadataMode.FULL.name()));
        cache.invalidate(CacheUtils.getTagByKeys(displayId, DisplayMetadataMode.SIMPLE.name()));
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
