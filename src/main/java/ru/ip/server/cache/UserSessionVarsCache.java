package ru.ip.server.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Хранилище для временных переменных сессии, привязанных к идентификатору пользователя
 */
public class UserSessionVarsCache {
	private static final Log log = Log.getLogger(UserSessionVarsCache.class.getName());
	
	/**
	 * One shared instance holds up to 20000 entries across all users. Each entry expires 600
	 * seconds after its last put.
	 */
	private static final UserSessionVarsCache instance = new UserSessionVarsCache(20000l, 600l);
	
	public static UserSessionVarsCache getInstance() {
		return instance;
	}
	
	/**
	 * There is no loader, so a missing or expired key simply reads as null.
	 */
	Cache<String, Object> cache;
	
	private UserSessionVarsCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build();
	}
	
	/**
	 * Получить параметр из кэша для текущего пользователя
	 * 
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		if (key == null) {
			throw new IllegalArgumentException("UserSessionVarsCache key can't be null or empty");
		}
		try {
			// getIfPresent returns null for both absent and expired keys. Callers cannot tell
			// those two cases apart.
			return cache.getIfPresent(getFullKey(key));
		} catch (Exception e) {
			log.error("Failed to load UserSessionDataCache with key=" + key + " from cache.", e);
			throw new ServerException("Failed to load UserSessionDataCache with key=" + key + " from cache.");
		}
	}
	
	public void remove(String key) {
		cache.invalidate(getFullKey(key));
	}
	
	/**
	 * Положить параметр в кэш для текущего пользователя
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		if (key == null) {
			throw new IllegalArgumentException("UserSessionVarsCache key can't be null or empty");
		}
		// Guava caches do not accept null values, so the put is skipped. Any earlier value for the
		// key stays in place.
		if (value == null) {
			log.warn("Skip caching null value for key '" + key + "' (userId=" + ContextUtils.getCurrentUserId() + ")");
			return;
		}
		try {
			cache.put(getFullKey(key), value);
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}
	
	public void invalidateAll() {
		cache.invalidateAll();
	}
	
	/**
	 * Построение полного ключа (userId;key)
	 * 
	 * @param key
	 * @return
	 */
	private static String getFullKey(String key) {
		// Keys are scoped to the current user. For example, user 42 and key "filter" give
		// "42;filter" before case conversion, so keys that differ only in case share one entry.
		Integer currentUserId = ContextUtils.getCurrentUserId();
		return CommonUtils.toSystemCase(currentUserId + ";" + key);
	}
}
