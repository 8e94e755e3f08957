/*
 * Caches, per display and user pair, the Boolean that DisplayUserSubscriptionUtils.isSubscribed
 * returns, keyed by a tag that CacheUtils builds from the two IDs. The typed methods build the
 * tag, and the loader splits it and parses both parts as integers. The entity hooks reload or drop
 * the pair when a DisplayUserSettings row changes.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.DisplayUserSubscriptionUtils;

/**
 * The class is package-private, so only code in this package can reach getInstance, even though
 * that method is public.
 */
class DisplayUserSubscriptionCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayUserSubscriptionCache.class.getName());

    /**
     * Holds up to 1000000 pairs, each for 300 seconds (5 minutes) after it was written.
     */
    private static final DisplayUserSubscriptionCache instance = new DisplayUserSubscriptionCache(1000000L, 300L);

    public static DisplayUserSubscriptionCache getInstance() {
        return instance;
    }

    LoadingCache<String, Boolean> cache;

    CacheLoader<String, Boolean> loader = new CacheLoader<String, Boolean>() {

        @Override
        public Boolean load(String accessTag) throws Exception {
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            // Integer.parseInt throws NumberFormatException for a part that is not a decimal
            // number. From get this surfaces as a ServerException, and from put as a
            // ServerException wrapping it.
            Integer displayId = Integer.parseInt(keys[0]);
            Integer userId = Integer.parseInt(keys[1]);
            return DisplayUserSubscriptionUtils.isSubscribed(displayId, userId);
        }

    };

    private DisplayUserSubscriptionCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    private DisplayUserSubscriptionCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public Boolean get(Integer displayId, Integer userId) {
        try {
            // A Guava cache does not accept a null Boolean from isSubscribed, so that load fails
            // and also ends here as a ServerException.
            return cache.get(CacheUtils.getTagByKeys(displayId, userId));
        } catch (Exception e) {
            log.error("Failed to load DisplayUserSubscription with ID " + CacheUtils.getTagByKeys(displayId, userId) + " from cache.", e);
            throw new ServerException("Failed to load DisplayUserSubscription with ID " + CacheUtils.getTagByKeys(displayId, userId) + " from cache.");
        }
    }

    public void refresh(Integer displayId, Integer userId) {
        log.info("refresh DisplayUserSubscription for displayId=" + displayId + ", userId=" + userId);
        // While the reload runs, get still returns the old answer, and a failed reload keeps it.
        cache.refresh(CacheUtils.getTagByKeys(displayId, userId));
    }

    public void remove(Integer displayId, Integer userId) {
        cache.invalidate(CacheUtils.getTagByKeys(displayId, userId));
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
    public void refresh(String id) {
        cache.refresh(id);
    }

    @Override
    public void remove(String id) {
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Only DisplayUserSettings rows trigger a reload, and any other table is ignored. The
        // row's displayId and userId fields form the tag.
        if ("DisplayUserSettings".equalsIgnoreCase(entityDTO.getTableName())) {
            refresh(entityDTO.getAsInteger("displayId"), entityDTO.getAsInteger("userId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if ("DisplayUserSettings".equalsIgnoreCase(entityDTO.getTableName())) {
            remove(entityDTO.getAsInteger("displayId"), entityDTO.getAsInteger("userId"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

}
