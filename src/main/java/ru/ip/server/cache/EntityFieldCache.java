/*
 * Caches entity field records as EntityDTO objects keyed by record id, loading a missing one with
 * QueryUtils.getRecordById on the entity field table. Up to 100000 entries are held, and each
 * expires 1200 seconds after being written. A lookup by short name first resolves the id through
 * CacheManager. Saved field records are written straight into the cache instead of being reloaded.
 */
package ru.ip.server.cache;

import static ru.ip.server.utils.CommonUtils.isSame;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class EntityFieldCache implements EntityCacheInterface, IntegerKeyCacheInterface {
	private static final Log log = Log.getLogger(EntityFieldCache.class.getName());

	private static final EntityFieldCache instance = new EntityFieldCache(100000L, 1200L);

	LoadingCache<Integer, EntityDTO> cache;
	CacheLoader<Integer, EntityDTO> loader = new CacheLoader<Integer, EntityDTO>() {
		@Override
		public EntityDTO load(@Nonnull Integer arg0) {
			return QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, arg0);
		}
	};

	public static EntityFieldCache getInstance() {
		return instance;
	}

	private EntityFieldCache(Long maxSize, Long expirationInterval) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	public EntityDTO get(String shortName) {
		// Resolves the id through CacheManager with the ENTITYFIELD table name before this cache
		// is consulted.
		return get(CacheManager.getInstance().getEntityIdByShortName("ENTITYFIELD", shortName));
	}

	public EntityDTO get(Integer key) {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load EntityFieldDTO with ID " + key + " from cache.", e);
			throw new ServerException("Failed to load EntityFieldDTO with ID " + key + " from cache.");
		}
	}

	@Override
	public void refresh(Integer recordId) {
		cache.refresh(recordId);
	}

	@Override
	public void remove(Integer recordId) {
		cache.invalidate(recordId);
	}

    @Override
    public void put(Integer id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		if (isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYFIELD)) {
			// Stores the saved DTO itself under its key value. No query is made, and later readers
			// share that same object.
			cache.put(entityDTO.getKeyValue(), entityDTO);
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if (isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYFIELD)) {
			// Only entity field records affect this cache; records of any other type are ignored.
			remove(entityDTO.getKeyValue());
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
