package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.UserUtils;

/**
 * Кэш id пользователя по id воркспейса и id пользователя в воркспейсе. Ключ = id воркспейса + id пользователя в воркспейсе.
 */
class UserIdByWorkspaceUserIdCache implements StringKeyCacheInterface {

	/**
	 * One shared instance holds up to 100000 keys, and each entry expires 600 seconds after
	 * loading.
	 */
	private static final UserIdByWorkspaceUserIdCache instance = new UserIdByWorkspaceUserIdCache(100000L, 600L);

	public static UserIdByWorkspaceUserIdCache getInstance() {
		return instance;
	}

	LoadingCache<String, Integer> cache;
	CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {

		@Override
		public Integer load(String keyTag) {
			// The tag is split back into the workspace id and then the workspace user id, in the
			// order getTagByKeys received them in get.
			String[] keys = CacheUtils.getKeysByTag(keyTag);
			Integer workspaceId = CastUtils.getIntegerValue(keys[0]);
			Integer workspaceUserId = CastUtils.getIntegerValue(keys[1]);
			// LoadingCache rejects a null result, so an unknown pair is never cached and get
			// reports it as IllegalArgumentException.
			return UserUtils.getUserIdByWorkspaceUserId(workspaceId, workspaceUserId);
		}
	};

	private UserIdByWorkspaceUserIdCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	private UserIdByWorkspaceUserIdCache(Long maxSize) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	public Integer get(Integer workspaceId, Integer workspaceUserId) {
		// If either part is null, get returns null without touching the cache.
		if (workspaceId != null && workspaceUserId != null) {
			try {
				// The tag is normalised with toSystemCase. The String-keyed put, refresh and
				// remove must receive it in that same form.
				return cache.get(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, workspaceUserId)));
			} catch (Exception e) {
				// Failures surface as IllegalArgumentException, unlike the ServerException thrown
				// by the other caches.
				throw new IllegalArgumentException("Failed get userId for workspaceId=" + workspaceId + " and workspaceUserId=" + workspaceUserId, e);
			}
		} else {
			return null;
		}
	}

	public void refresh(Integer workspaceId, Integer workspaceUserId) {
		// If either part is null, the call does nothing.
		if (workspaceId != null && workspaceUserId != null) {
			cache.refresh(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, workspaceUserId)));
		}
	}

	public void remove(Integer workspaceId, Integer workspaceUserId) {
		if (workspaceId != null && workspaceUserId != null) {
			cache.invalidate(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, workspaceUserId)));
		}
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
