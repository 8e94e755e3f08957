package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.NewsUtils;

public class UnreadNewsCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(UnreadNewsCache.class.getName());

	/**
	 * One shared instance holds up to 10000 users, and each count expires 600 seconds after
	 * loading.
	 */
	private static final UnreadNewsCache instance = new UnreadNewsCache(10000L, 600L);

	public static UnreadNewsCache getInstance() {
		return instance;
	}

	/**
	 * The key is a user id and the value is that user's unread publications count.
	 */
	LoadingCache<Integer, Integer> cache;
	CacheLoader<Integer, Integer> loader = new CacheLoader<Integer, Integer>() {

		@Override
		public Integer load(@Nonnull Integer key) {
			return NewsUtils.getUnreadPublicationsCount(key);
		}
	};

	private UnreadNewsCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	public Integer get(Integer key) {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load UnreadNews with ID=" + key + " from cache.", e);
			throw new ServerException("Failed to load UnreadNews with ID=" + key + " from cache.");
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

	public void removeAll() {
		cache.invalidateAll();
		// cleanUp runs pending eviction work now, instead of on the next cache access.
		cache.cleanUp();
	}

	@Override
	public void put(Integer id) {
		try {
			// The count is loaded immediately and replaces any cached value. Loader failures are
			// wrapped in ServerException.
			cache.put(id, loader.load(id));
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}
	
	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		// Only read-log records change the unread count, and they are keyed by the record's
		// userId. Records from any other table are ignored.
		if ("PUBLICATIONREADLOG".equalsIgnoreCase(entityDTO.getTableName())) {
			refresh(entityDTO.getAsInteger("userId"));
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if ("PUBLICATIONREADLOG".equalsIgnoreCase(entityDTO.getTableName())) {
			// Same table check as refreshByEntity, but the entry is dropped, not reloaded.
			remove(entityDTO.getAsInteger("userId"));
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
