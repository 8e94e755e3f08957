/*
 * Caches EntityFieldAccess results for each pair of entity field id and workflow step id. The key
 * is a single string tag built from the pair. On a miss the loader splits the tag back into its
 * two parts, parses both as integers and asks EntityFieldAccessFactory for the access. Entries
 * expire 300 seconds after being written, with at most 10000 held. The integer-pair methods build
 * the same tag through getTagByKeys, so anyone calling the string-keyed methods must pass tags in
 * that form to reach the same entries.
 */
package ru.ip.server.cache;

import static ru.ip.server.cache.CacheUtils.getTagByKeys;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.access.EntityFieldAccess;
import ru.ip.server.access.EntityFieldAccessFactory;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class EntityFieldAccessCache implements EntityCacheInterface, StringKeyCacheInterface {
	/**
	 * Field names read from a record by refreshByEntity and removeByEntity, in tag order: field id
	 * first, step id second.
	 */
	private static final String[] KEY_FIELDS = { "entityFieldId", "workflowStepId" };
	private static final Log log = Log.getLogger(EntityFieldAccessCache.class.getName());

	private static final EntityFieldAccessCache instance = new EntityFieldAccessCache(10000L, 300L);

	LoadingCache<String, EntityFieldAccess> cache;
	CacheLoader<String, EntityFieldAccess> loader = new CacheLoader<String, EntityFieldAccess>() {
		@Override
		public EntityFieldAccess load(@Nonnull String accessTag) {
			String[] keys = CacheUtils.getKeysByTag(accessTag);

			if (keys.length < 2) {
				log.error("bad accessTag: " + accessTag);
			}

			// A part that is not numeric throws NumberFormatException here, and get then reports
			// it as a ServerException.
			Integer entityFieldId = Integer.parseInt(keys[0]), workflowStepId = Integer.parseInt(keys[1]);
			return EntityFieldAccessFactory.getFieldAccess(entityFieldId, workflowStepId);
		}
	};

	public static EntityFieldAccessCache getInstance() {
		return instance;
	}

	private EntityFieldAccessCache(Long maxSize, Long expirationInterval) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	public EntityFieldAccess get(Integer entityFieldId, Integer workflowStepId) {
		try {
			// Builds the tag on every call, so entries for the same pair are shared whatever
			// method loaded them.
			return cache.get(getTagByKeys(entityFieldId, workflowStepId));
		} catch (Exception e) {
			log.error("Failed to load EntityFieldAccess not found for entityFieldId=" + entityFieldId + " and workflowStepId=" + workflowStepId + " from cache.", e);
			throw new ServerException("Failed to load EntityFieldAccess not found for entityFieldId=" + entityFieldId + " and workflowStepId=" + workflowStepId + " from cache.");
		}
	}

	public void remove(Integer entityFieldId, Integer workflowStepId) {
	    log.info("remove EntityFieldAccessCache for entityFieldId=" + entityFieldId + ", workflowStepId=" + workflowStepId);
	    cache.invalidate(getTagByKeys(entityFieldId, workflowStepId));
	}

    @Override
    public void put(String id) {
        try {
            // Calls the loader directly on the calling thread, so a malformed tag fails here as a
            // ServerException that wraps the cause.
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
		// Any change to a record carrying these two fields reloads the matching entry. No entity
		// type check is made.
		refresh(entityDTO.getAsInteger(KEY_FIELDS[0]), entityDTO.getAsInteger(KEY_FIELDS[1]));
	}

	public void refresh(Integer entityFieldId, Integer workflowStepId) {
		cache.refresh(getTagByKeys(entityFieldId, workflowStepId));
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
        cache.invalidate(getTagByKeys(entityDTO.getAsInteger(KEY_FIELDS[0]), entityDTO.getAsInteger(KEY_FIELDS[1])));
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
