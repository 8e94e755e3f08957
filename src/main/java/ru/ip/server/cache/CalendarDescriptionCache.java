/*
 * Singleton Guava loading cache of CalendarDescription objects keyed by a string. Each entry
 * expires 30 seconds after it is written, and the cache holds at most 10000 entries. On a miss, a
 * CalendarDescription is built from the key. The entity hooks refresh or drop the entry named by a
 * calendar record's shortName field.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class CalendarDescriptionCache implements EntityCacheInterface, StringKeyCacheInterface {

	private static final Log log = Log.getLogger(CalendarDescriptionCache.class.getName());
	/**
	 * 10000 is the maximum number of entries, and 30 is the expiry after write, counted in
	 * seconds.
	 */
	private static final CalendarDescriptionCache instance = new CalendarDescriptionCache(10000L, 30L);
	LoadingCache<String, CalendarDescription> cache;
	CacheLoader<String, CalendarDescription> loader = new CacheLoader<String, CalendarDescription>() {
		@Override
		public CalendarDescription load(@Nonnull String key) {
			return new CalendarDescription(key);
		}
	};

	public static CalendarDescriptionCache getInstance() {
		return instance;
	}

	private CalendarDescriptionCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	/**
	 * Any load failure is logged with its cause, then thrown again as a ServerException whose
	 * message names the key but which does not carry the cause.
	 */
	public CalendarDescription get(String key)  {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load CalendarDescription with ID=" + key + " from cache.", e);
			throw new ServerException("Failed to load CalendarDescription with ID=" + key + " from cache.");
		}
	}

	@Override
	public void refresh(String shortName) {
		cache.refresh(shortName);
	}

	@Override
	public void put(String id) {
		try {
			cache.put(id, loader.load(id));
		}
		catch (Exception e) {
			throw new ServerException(e);
		}
	}

	@Override
	public void remove(String id) {
		cache.invalidate(id);
	}

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.CALENDAR)) {
			refresh(entityDTO.getAsString("shortName"));
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.CALENDAR)) {
			remove(entityDTO.getAsString("shortName"));
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
