/*
 * Caches the active notifications for an event, keyed by the WHERE clause that selects them from
 * the entity notification table. getCacheQuery builds that clause from the event id plus either
 * the transition id (for AFTER_TRANSITION) or the entity type id. The loader runs the clause as it
 * stands and wraps each row in an EntityNotification. Entries have no time limit and stay until
 * size eviction at 10000 entries, a refresh or an invalidation. The record-change hooks rebuild
 * the clause from a notification record's ENTITYTYPEID, EVENTID and TRANSITIONID and reload that
 * entry.
 */
package ru.ip.server.cache;

import static ru.ip.server.utils.CommonUtils.toSystemCase;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.notification.EntityNotification;
import ru.ip.server.utils.QueryUtils;

public class EntityNotificationCache implements EntityCacheInterface, StringKeyCacheInterface {
	private static final Log log = Log.getLogger(EntityNotificationCache.class.getName());

	private static final EntityNotificationCache instance = new EntityNotificationCache(10000L);

	LoadingCache<String, List<EntityNotification>> cache;
	CacheLoader<String, List<EntityNotification>> loader = new CacheLoader<String, List<EntityNotification>>() {
		@Override
		public List<EntityNotification> load(@Nonnull String entityNotificationQuery) {
			// An event with no matching rows caches an empty list, so later gets do not query
			// again.
			List<EntityNotification> resultList = new ArrayList<EntityNotification>();
			// The key is used as the WHERE text itself, so a string-keyed put must pass a clause
			// in the form getCacheQuery produces for get to find it.
			List<EntityDTO> dtoItemList = QueryUtils.select().from(EntityNameConstants.ENTITYNOTIFICATION).where(entityNotificationQuery).getRecordList();
			for (EntityDTO dtoItem : dtoItemList) {
				resultList.add(new EntityNotification(dtoItem));
			}
			return resultList;
		}
	};

	public static EntityNotificationCache getInstance() {
		return instance;
	}

	private EntityNotificationCache(Long maxSize) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	public List<EntityNotification> get(Integer entityTypeId, Integer eventId, Integer transitionId) {
		try {
			return cache.get(getCacheQuery(entityTypeId, eventId, transitionId));
		} catch (Exception e) {
			log.error("Failed to load EntityNotification List with ID " + getCacheQuery(entityTypeId, eventId, transitionId) + " from cache.", e);
			// getCacheQuery runs again for each message, and the clause is reported as the ID.
			throw new ServerException("Failed to load EntityNotification List with ID " + getCacheQuery(entityTypeId, eventId, transitionId) + " from cache.");
		}
	}

	public void refresh(Integer entityTypeId, Integer eventId, Integer transitionId) {
		cache.refresh(getCacheQuery(entityTypeId, eventId, transitionId));
	}

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		// Reads all three fields, but getCacheQuery uses only the one that the event needs besides
		// EVENTID.
		refresh(entityDTO.getAsInteger("ENTITYTYPEID"), entityDTO.getAsInteger("EVENTID"), entityDTO.getAsInteger("TRANSITIONID"));
	}

	public void remove(Integer entityTypeId, Integer eventId, Integer transitionId) {
		cache.invalidate(getCacheQuery(entityTypeId, eventId, transitionId));
	}

	// The cache key is the WHERE clause used to load the notifications
	private static String getCacheQuery(Integer entityTypeId, Integer eventId, Integer transitionId) {
		// Example: eventId 5 (not AFTER_TRANSITION) with entityTypeId 12 builds "EVENTID=5 and
		// ENTITYTYPEID=12 AND ISACTIVE=1" before toSystemCase. For AFTER_TRANSITION the entity
		// type is left out and only the transition id is used, so one entry covers every entity
		// type on that transition.
		StringBuilder sb = new StringBuilder();
		sb.append("EVENTID=").append(eventId);
		if (EventType.AFTER_TRANSITION.equals(eventId)) {
			sb.append(" AND TRANSITIONID=").append(transitionId);
		} else {
			sb.append(" and ENTITYTYPEID=").append(entityTypeId);
		}
		sb.append(" AND ISACTIVE=1");
		return toSystemCase(sb.toString());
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
	public void removeByEntity(EntityDTO entityDTO) {
		// A deleted notification reloads the entry instead of dropping it. The list is queried
		// again and no longer includes that record once it is gone.
		refresh(entityDTO.getAsInteger("ENTITYTYPEID"), entityDTO.getAsInteger("EVENTID"), entityDTO.getAsInteger("TRANSITIONID"));
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
