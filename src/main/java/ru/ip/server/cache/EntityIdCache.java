/*
 * Maps a pair of an entity type, given as an id or a table name, and a shortName to the id of the
 * record with that shortName. Both parts are joined into one tag with CacheUtils.getTagByKeys and
 * passed through toSystemCase. The loader splits the tag back, finds the entity description
 * through CacheManager and queries its table by shortName. The load fails when the table has no
 * shortName field, the shortName is blank, or no record matches. Up to 100000 entries are held,
 * each expiring 600 seconds after being written.
 */
package ru.ip.server.cache;

import static ru.ip.server.cache.CacheUtils.getKeysByTag;
import static ru.ip.server.utils.CommonUtils.toSystemCase;
import static ru.ip.server.utils.QueryUtils.select;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

/**
 * Package-private, so only code in ru.ip.server.cache can use it.
 */
class EntityIdCache implements StringKeyCacheInterface {
	private static final EntityIdCache instance = new EntityIdCache(100000L, 600L);

	LoadingCache<String, Integer> cache;
	CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
		@Override
		public Integer load(String keyTag) throws Exception {
			String[] keys = getKeysByTag(keyTag);
			
			String entityTypeIdOrName = keys[0];
			String shortName = keys[1];

			// An empty second part of the tag is stopped here and never reaches the query.
			if (shortName == null || shortName.isEmpty()) {
				throw new IllegalArgumentException("shortName is null");
			}

			EntityDescription eDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(entityTypeIdOrName);
			if (!eDescription.hasField("shortName")) {
				throw new IllegalArgumentException("EntityDescription "+eDescription.getSignature()+" doesn't have 'shortName' field");
			}
			// shortName is bound as a parameter instead of being joined into the where text.
			EntityDTO entity = select().from(eDescription).where("shortName=:_s_name").bind("_s_name", shortName).getRecord();
			// An empty record counts as not found, the same as null.
			if (entity != null && !entity.isEmpty()) {
				return entity.getKeyValue();
			} else {
				throw new IllegalArgumentException(eDescription.getTableName() + " with shortname='" + shortName + "' not found.");
			}
		}
	};

	public static EntityIdCache getInstance() {
		return instance;
	}

	private EntityIdCache(Long maxSize, Long expirationInterval) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	private EntityIdCache(Long maxSize) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	public Integer get(Object entityTypeIdOrName, String shortName) {
		// Null inputs return null instead of throwing, while a missing record throws.
		if (entityTypeIdOrName == null || shortName == null) {
			return null;
		}

		try {
			return cache.get(toSystemCase(CacheUtils.getTagByKeys(entityTypeIdOrName, shortName)));
		} catch (Exception e) {
			// Every failure, including a missing record, comes out as IllegalArgumentException
			// with the cause attached.
			throw new IllegalArgumentException("ID not found for shortname='" + shortName + "' in table " + entityTypeIdOrName, e);
		}
	}

	public void refresh(String tableName, String shortName) {
		if (tableName == null || shortName == null) {
			return;
		}

		cache.refresh(toSystemCase(CacheUtils.getTagByKeys(tableName, shortName)));
	}

	public void remove(String tableName, String shortName) {
		if (tableName == null || shortName == null) {
			return;
		}

		cache.invalidate(toSystemCase(CacheUtils.getTagByKeys(tableName, shortName)));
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
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
