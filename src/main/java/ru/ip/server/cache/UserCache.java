package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;

/**
 * Кэш объектов класса {@link User}.
 */
public class UserCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(UserCache.class.getName());

	/**
	 * One shared instance holds up to 20000 users, and each entry expires one hour after loading.
	 */
	private static final UserCache instance = new UserCache(20000l, 3600l);

	public static UserCache getInstance() {
		return instance;
	}

	LoadingCache<Integer, User> cache;
	CacheLoader<Integer, User> loader = new CacheLoader<Integer, User>() {

		@Override
		public User load(@Nonnull Integer key) {
			// Every load builds a new User. All callers then share that object until it expires or
			// is reloaded.
			return new User(key);
		}
	};

	private UserCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	public User get(Integer key) {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load User with ID=" + key + " from cache.", e);
			throw new ServerException("Failed to load User with ID=" + key + " from cache.");
		}
	}

	@Override
	public void refresh(Integer recordId) {
		// During a reload, callers still get the previous User.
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
		// Only user records trigger a reload. Their key value is the user id.
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
			refresh(entityDTO.getKeyValue());
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
			// Same check as refreshByEntity, but the entry is dropped and reloaded on the next
			// get.
			remove(entityDTO.getKeyValue());
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
