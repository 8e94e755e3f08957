package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.UserMessageUtils;

/**
 * No entity hooks are attached, so callers must refresh or remove entries themselves after a
 * change.
 */
public class UserMessageCache {

	private static final Log log = Log.getLogger(UserMessageCache.class.getName());

	/**
	 * With a 10-second expiry, a count is at most ten seconds old even without invalidation.
	 */
	private static final UserMessageCache instance = new UserMessageCache(20000l, 10l);

	public static UserMessageCache getInstance() {
		return instance;
	}

	LoadingCache<Integer, Integer> cache;
	CacheLoader<Integer, Integer> loader = new CacheLoader<Integer, Integer>() {

		@Override
		public Integer load(@Nonnull Integer userId) {
			// Every load reads the count from the database.
			return UserMessageUtils.getMessageCountFromDB(userId);
		}
	};

	private UserMessageCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	public Integer get(Integer userId) {
		try {
			return cache.get(userId);
		} catch (Exception e) {
			log.error("Failed to load UserMessages for userId=" + userId + " from cache.", e);
			throw new ServerException("Failed to load UserMessages for userId=" + userId + " from cache.");
		}
	}

	public void refresh(Integer key) {
		// A null id is rejected with ServerException before it reaches Guava.
		if (key != null) {
			cache.refresh(key);
		} else {
			throw new ServerException("ID is null");
		}
	}

	public void remove(Integer key) {
		cache.invalidate(key);
	}

	public void put(Integer key) {
		try {
			cache.put(key, loader.load(key));
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	public void invalidateAll() {
		cache.invalidateAll();
	}
}
