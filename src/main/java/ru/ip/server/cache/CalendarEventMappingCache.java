/*
 * Singleton Guava loading cache of CalendarEventMapping objects keyed by an Integer entity type
 * id. It holds at most 10000 entries and has no expiry. On a miss, a mapping is built from the id.
 * Lookups by calendar id scan only the entries already loaded. The entity hooks react to
 * CALENDAREVENTMAPPING records and use their entityTypeId field as the key.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.calendar.CalendarEventMapping;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class CalendarEventMappingCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(CalendarEventMappingCache.class.getName());
	private static final CalendarEventMappingCache instance = new CalendarEventMappingCache(10000L);
	LoadingCache<Integer, CalendarEventMapping> cache;
	CacheLoader<Integer, CalendarEventMapping> loader = new CacheLoader<Integer, CalendarEventMapping>() {
		@Override
		public CalendarEventMapping load(@Nonnull Integer key) {
			return new CalendarEventMapping(key);
		}
	};

	public static CalendarEventMappingCache getInstance() {
		return instance;
	}

	private CalendarEventMappingCache(Long maxSize) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	/**
	 * Load failures are logged with their cause and thrown again as a ServerException without the
	 * cause attached.
	 */
	public CalendarEventMapping get(Integer key)   {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load CalendarEventMapping with ID=" + key + " from cache.", e);
			throw new ServerException("Failed to load CalendarEventMapping with ID=" + key + " from cache.");
		}

	}

	/**
	 * Stores a mapping built by the caller as it is, replacing any entry already held for that id.
	 */
	public void put(Integer entityTypeId, CalendarEventMapping cacheItem) {
		cache.put(entityTypeId, cacheItem);
	}

	@Override
	public void put(Integer entityTypeId) {
		CalendarEventMapping cItem = new CalendarEventMapping(entityTypeId);
		cache.put(entityTypeId, cItem);
	}

	@Override
	public void refresh(Integer entityTypeId) {
		// Logs at warn level on every refresh, including each refresh triggered by
		// refreshByEntity.
		log.warn("refresh CalendarEventMappingCache for " + entityTypeId);
		cache.refresh(entityTypeId);
	}

	/**
	 * Walks cache.asMap() and never triggers a load. A mapping that was never requested, or that
	 * was evicted past the 10000 cap, is missing from the result, and an empty list is returned
	 * when nothing matches. Example: if ids 7 and 9 are loaded and only id 9 has calendar 3, the
	 * call for calendar 3 returns just that one mapping.
	 */
	public List<CalendarEventMapping> getCalendarEventMappingByCalendarId(Integer calendarId) {
		List<CalendarEventMapping> mappingList = new ArrayList<>();
		Map<Integer, CalendarEventMapping> cacheMap = cache.asMap();
		for (Map.Entry<Integer, CalendarEventMapping> edMap : cacheMap.entrySet()) {
			CalendarEventMapping eventMapping = edMap.getValue();
			if (CommonUtils.isSame(calendarId, eventMapping.getCalendarId())) {
				mappingList.add(eventMapping);
			}
		}
		return mappingList;
	}

	@Override
	public void remove(Integer id) {
		cache.invalidate(id);
	}

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.CALENDAREVENTMAPPING)) {
			refresh(entityDTO.getAsInteger("entityTypeId"));
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.CALENDAREVENTMAPPING)) {
			remove(entityDTO.getAsInteger("entityTypeId"));
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
