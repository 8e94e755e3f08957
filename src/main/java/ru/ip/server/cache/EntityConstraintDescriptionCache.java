/*
 * Keeps one shared Guava cache of EntityConstraintDescription objects keyed by constraint id. On a
 * miss it builds a description from the id. Entries expire 600 seconds after being written, and at
 * most 10000 are held. The record-change hooks turn a saved or deleted constraint or constraint
 * entry into its ENTITYCONSTRAINTID, then reload or drop that one entry; invalidateAll clears
 * everything.
 */
package ru.ip.server.cache;

import static ru.ip.server.utils.CommonUtils.isSame;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.table.EntityConstraintDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class EntityConstraintDescriptionCache implements EntityCacheInterface, IntegerKeyCacheInterface {
	private static final Log log = Log.getLogger(EntityConstraintDescriptionCache.class.getName());

	/**
	 * Created once when the class loads; every caller shares this cache through getInstance.
	 */
	private static final EntityConstraintDescriptionCache instance = new EntityConstraintDescriptionCache(10000L, 600L);

	LoadingCache<Integer, EntityConstraintDescription> cache;
	CacheLoader<Integer, EntityConstraintDescription> loader = new CacheLoader<Integer, EntityConstraintDescription>() {
		@Override
		public EntityConstraintDescription load(@Nonnull Integer arg0) {
			return new EntityConstraintDescription(arg0);
		}
	};

	public static EntityConstraintDescriptionCache getInstance() {
		return instance;
	}

	private EntityConstraintDescriptionCache(Long maxSize, Long expirationInterval) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	public EntityConstraintDescription get(Integer key) {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load EntityConstraintDescription with ID " + key + " from cache.", e);
			throw new ServerException("Failed to load EntityConstraintDescription with ID " + key + " from cache.");
		}
	}

	@Override
	public void refresh(Integer recordId) {
		// Guava refresh reloads through the loader. If the reload fails, Guava logs the failure
		// and keeps any current value.
		cache.refresh(recordId);
	}

	@Override
	public void remove(Integer recordId) {
		cache.invalidate(recordId);
	}

    @Override
    public void put(Integer id) {
        try {
            // Builds the description at once on the calling thread and overwrites any current
            // entry, which restarts its expiry timer.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		Integer entityTypeId = entityDTO.getEntityTypeId();

		// Both record kinds carry ENTITYCONSTRAINTID, so a change to a single entry reloads the
		// whole description of its parent constraint.
		if (isSame(entityTypeId, EntityNameConstants.ENTITYCONSTRAINT)
				|| isSame(entityTypeId, EntityNameConstants.ENTITYCONSTRAINTENTRY)) {
			refresh(entityDTO.getAsInteger("ENTITYCONSTRAINTID"));
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		Integer entityTypeId = entityDTO.getEntityTypeId();

		if (isSame(entityTypeId, EntityNameConstants.ENTITYCONSTRAINT)
				|| isSame(entityTypeId, EntityNameConstants.ENTITYCONSTRAINTENTRY)) {
			remove(entityDTO.getAsInteger("ENTITYCONSTRAINTID"));
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
