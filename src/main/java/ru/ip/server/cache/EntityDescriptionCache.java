/*
 * Holds EntityDescription objects keyed by entity type id, built on demand from the id. There is
 * no time limit: entries stay until size eviction at 10000 entries or an explicit invalidation.
 * Lookups by table name first resolve the id through EntityTypeIdCache, using the session's
 * workspace when none is given. Refreshing or removing an id also drops that id from
 * APIv2MetadataCache and VersionedEntityMetadataCache, so metadata built from a description is
 * rebuilt after it changes. The record-change hooks turn saved or deleted entity type and entity
 * field records into these calls on the owning type id.
 */
package ru.ip.server.cache;

import static java.lang.Boolean.TRUE;
import static ru.ip.server.exception.ServerException.wrap2ServerException;
import static ru.ip.server.utils.CommonUtils.isSame;
import static ru.ip.server.utils.QueryUtils.select;
import static ru.ip.server.utils.ValidationUtils.validateNotNull;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;
import ru.ip.server.rest.v2.meta.cache.VersionedEntityMetadataCache;
import ru.ip.server.security.SessionContextHolder;

public class EntityDescriptionCache implements EntityCacheInterface, IntegerKeyCacheInterface {
	private static final Log log = Log.getLogger(EntityDescriptionCache.class.getName());

	private static final EntityDescriptionCache instance = new EntityDescriptionCache(10000L);

	LoadingCache<Integer, EntityDescription> cache;
	CacheLoader<Integer, EntityDescription> loader = new CacheLoader<Integer, EntityDescription>() {
		@Override
		public EntityDescription load(@Nonnull Integer arg0) {
			return new EntityDescription(arg0);
		}
	};

	public static EntityDescriptionCache getInstance() {
		return instance;
	}

	private EntityDescriptionCache(Long maxSize) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	public EntityDescription get(Integer key) {
		// A null key is rejected here, before Guava can throw its own NullPointerException.
		validateNotNull(key, "entityTypeId can't be null");
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load EntityDescription with ID " + key + " from cache.", e);
			// The caught exception is passed on to wrap2ServerException instead of being replaced
			// by a new exception that carries only a message.
			throw wrap2ServerException(e);
		}
	}

	public EntityDescription get(Integer workspaceId, String tableName) {
		if (tableName == null) {
			throw new IllegalArgumentException("tableName can't be NULL");
		}

		Integer entityTypeId = EntityTypeIdCache.getInstance().get(workspaceId, tableName);
		return get(entityTypeId);
	}

	public EntityDescription get(String tableName) {
		// Looks the table up in the workspace bound to the current session through
		// SessionContextHolder.
		return get(SessionContextHolder.getWorkspaceId(), tableName);
	}

	/**
	 * Stores a description built elsewhere exactly as given and replaces any cached one without
	 * using the loader.
	 */
	public void put(Integer entityTypeId, EntityDescription entityDescription) {
		cache.put(entityTypeId, entityDescription);
	}

	@Override
	public void put(Integer entityTypeId) {
		EntityDescription eDesc = new EntityDescription(entityTypeId);
		cache.put(entityTypeId, eDesc);
	}

	@Override
	public void refresh(Integer entityTypeId) {
		// The dependent metadata caches are cleared after the reload, so their next lookup
		// rebuilds from the refreshed description.
		cache.refresh(entityTypeId);

		APIv2MetadataCache.getInstance().removeByEntityTypeId(entityTypeId);
		VersionedEntityMetadataCache.getInstance().removeById(entityTypeId);
	}

	@Override
	public void remove(Integer entityTypeId) {
		cache.invalidate(entityTypeId);

		APIv2MetadataCache.getInstance().removeByEntityTypeId(entityTypeId);
		VersionedEntityMetadataCache.getInstance().removeById(entityTypeId);
	}

	public void cleanUp() {
	    // Guava cleanUp only runs pending maintenance such as size eviction; it does not empty the
	    // cache.
	    log.warn("\n\n--->>> CALL cleanUp EntityDescriptionCache --->>>\n\n");
		cache.cleanUp();
	}

	public void report() {
		StringBuilder sb = new StringBuilder();
		Map<Integer, EntityDescription> cacheMap = cache.asMap();
		for (Map.Entry<Integer, EntityDescription> edMap : cacheMap.entrySet()) {
			sb.append(edMap.getValue().toString()).append("\n");
		}
		log.info("\n***************** REPORT EntityDescriptionCache *******************\n" + sb.toString() + "\n\n\n");
	}

	public Collection<EntityDescription> getAll() {
		Map<Integer, EntityDescription> cacheMap = cache.asMap();
		// Returns a live view of the cache values, not a copy, so it changes as entries are loaded
		// or evicted.
		return cacheMap.values();
	}

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		// A saved entity type record refreshes its own id. A saved entity field record refreshes
		// the type named in its entityTypeId field, but only when that type exists and has
		// isActive=1.
		if (isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYTYPE)) {
			refresh(entityDTO.getId());
		} else if (TRUE.equals(isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYFIELD))) {
			if (select().from(EntityNameConstants.ENTITYTYPE).whereId(entityDTO.getAsInteger("entityTypeId")).andWhere("isActive=1").isExist()) {
				refresh(entityDTO.getAsInteger("entityTypeId"));
			}
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if (TRUE.equals(isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYTYPE))) {
			remove(entityDTO.getId());
		} else if (TRUE.equals(isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYFIELD))) {
			// Deleting a field reloads its owning type instead of removing it, and unlike
			// refreshByEntity it skips the isActive check.
			refresh(entityDTO.getAsInteger("entityTypeId"));
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}

	public Optional<EntityDescription> findEntityDescription(Integer workspaceId, String tableName){
		try {
			// Returns empty when the table name has no type id in that workspace. Any exception
			// from either lookup also becomes an empty result.
			return EntityTypeIdCache.getInstance().getIfExists(workspaceId, tableName).map(this::get);
		}catch (Exception e){
			return Optional.empty();
		}
	}

	public Optional<EntityDescription> findEntityDescription(Integer entityTypeId){
		try {
			// A null id or a load failure gives an empty result instead of an exception.
			return Optional.of(get(entityTypeId));
		}catch (Exception e){
			return Optional.empty();
		}
	}
}
