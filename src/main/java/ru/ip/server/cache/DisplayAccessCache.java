/*
 * Caches a DisplayAccess object for each pair of display id and user id, built directly from those
 * two numbers, in a Guava LoadingCache held by one static instance. get joins the ids into a
 * string tag and the loader parses them back. Each access object is therefore created once per
 * pair and kept until it expires, is evicted or is removed.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.access.DisplayAccess;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class DisplayAccessCache {

    private static final Log log = Log.getLogger(DisplayAccessCache.class.getName());
    /**
     * Up to 1,000,000 pairs are kept, and each entry expires 300 seconds (five minutes) after it
     * was written, so access changes take effect within that window even without an explicit
     * remove.
     */
    private static final DisplayAccessCache instance = new DisplayAccessCache(1_000_000L, 300L);

    @SuppressWarnings("NullableProblems")
    LoadingCache<String, DisplayAccess> cache;

    CacheLoader<String, DisplayAccess> loader = new CacheLoader<String, DisplayAccess>() {
        @Override
        public DisplayAccess load(@Nonnull String accessTag) {
            // Both parts go through Integer.parseInt, so a tag whose parts are not decimal
            // integers fails the load with NumberFormatException, which get turns into a
            // ServerException.
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            Integer displayId = Integer.parseInt(keys[0]);
            Integer userId = Integer.parseInt(keys[1]);
            return new DisplayAccess(displayId, userId);
        }
    };


    public static DisplayAccessCache getInstance() {
        return instance;
    }

    private DisplayAccessCache(final Long maximumSize, final Long expirationInterval) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
            .build(loader);
    }

    private DisplayAccessCache(final Long maximumSize) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .build(loader);
    }

    /**
     * Any load failure is logged with its cause and replaced by a ServerException that names both
     * ids.
     */
    public DisplayAccess get(Integer displayId, Integer userId) {
        try {
            return this.cache.get(CacheUtils.getTagByKeys(displayId, userId));
        } catch (Exception e) {
            log.error("Failed to load EntityAccess " +
                "not found for displayId=" + displayId +
                " and userId=" + userId + " from cache.", e);
            throw new ServerException("Failed to load EntityAccess " +
                "not found for displayId=" + displayId +
                " and userId=" + userId + " from cache.");
        }
    }

    public void remove(Integer displayId, Integer userId) {
        log.info("remove EntityAccessCache for entityTypeId=" + displayId + ", updated_by_id=" + userId);
        this.cache.invalidate(CacheUtils.getTagByKeys(displayId, userId));
    }

    public void put(String id) {
        try {
            // Builds the access object through the loader and stores it, replacing any cached one
            // for the same tag; failures become ServerException.
            this.cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void refresh(String id) {
        this.cache.refresh(id);
    }

    public void remove(String id) {
        this.cache.invalidate(id);
    }

    public void refresh(Integer displayId, Integer userId) {
        this.cache.refresh(CacheUtils.getTagByKeys(displayId, userId));
    }

    public void invalidateAll() {
        this.cache.invalidateAll();
    }
}
