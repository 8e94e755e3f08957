/*
 * Keeps one UserTopic per userId in a single Guava loading cache of at most 1000 entries, each
 * expiring 60 seconds after it was loaded. A miss queries the database through
 * UserTopic.getByUserId.
 */
package ru.ip.server.integration.kafka;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class UserTopicCache {

    private static final Log log = Log.getLogger(UserTopicCache.class.getName());
    private static final UserTopicCache instance = new UserTopicCache(1000L, 60L);

    LoadingCache<Integer, UserTopic> cache;
    CacheLoader<Integer, UserTopic> loader = new CacheLoader<Integer, UserTopic>() {
        @Override
        public UserTopic load(@Nonnull Integer userId) {
            return UserTopic.getByUserId(userId);
        }
    };

    public static UserTopicCache getInstance() {
        return instance;
    }

    private UserTopicCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public UserTopic get(Integer userId) {
        try {
            // Any load failure is logged and rethrown as ServerException naming the userId.
            return cache.get(userId);
        } catch (Exception e) {
            String errorMessage = String.format("Failed to load %s for userId=%s from cache.", UserTopic.class.getSimpleName(), userId);
            log.error(errorMessage, e);
            throw new ServerException(errorMessage);
        }
    }

    public void refresh(Integer userId) {
        // Guava reloads the entry in place; until then, and if the reload fails, the old value is
        // still returned.
        cache.refresh(userId);
    }

    public void refreshByEntity(EntityDTO entityDTO) {
        // Takes the entity's userId field, so it fits kafkatopic rows.
        refresh(entityDTO.getAsInteger("userId"));
    }

    public void remove(Integer userId) {
        // Dropped entries are loaded afresh from the database on the next get.
        cache.invalidate(userId);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
