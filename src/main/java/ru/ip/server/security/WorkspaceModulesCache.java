/*
 * Process-wide singleton that caches each workspace's license modules in a Guava LoadingCache,
 * loaded on demand by WorkspaceModuleLoader. Callers read through get. After a workspace's tariff
 * changes, they can refresh, remove or eagerly put its entry, or clear everything.
 */
package ru.ip.server.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

class WorkspaceModulesCache {

	private static final String LOAD_EXCEPTION = "Failed to load workspace modules for workspaceId=%s";
	private static final Log log = Log.getLogger(WorkspaceModulesCache.class.getName());
	/**
	 * Holds at most 10000 workspaces, and each entry expires 3600 seconds (one hour) after it was
	 * written.
	 */
	private static final WorkspaceModulesCache instance = new WorkspaceModulesCache(10000L, 3600L);

	LoadingCache<Integer, List<LicenseModule>> cache;

	/**
	 * Instance field initialisers run before the constructor body, so loader is already set when
	 * the constructor passes it to build.
	 */
	CacheLoader<Integer, List<LicenseModule>> loader = new CacheLoader<Integer, List<LicenseModule>>() {
		@Override
		public List<LicenseModule> load(@Nonnull Integer workspaceId) {
			return WorkspaceModuleLoader.getWorkspaceModules(workspaceId);
		}
	};

	public static WorkspaceModulesCache getInstance() {
		return instance;
	}

	private WorkspaceModulesCache(Long maxSize, Long expirationInterval) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize)
				.expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	/**
	 * Получение модулей воркспейса
	 */
	public List<LicenseModule> get(Integer workspaceId) {
		try {
			// Loader failures, such as the ValidationException for an unknown workspace, arrive
			// wrapped by Guava. They are logged with their cause and rethrown as a ServerException
			// that carries only the message.
			return cache.get(workspaceId);
		} catch (Exception e) {
			log.error(String.format(LOAD_EXCEPTION, workspaceId), e);
			throw new ServerException(String.format(LOAD_EXCEPTION, workspaceId));
		}
	}

	/**
	 * Принудительное обновление списка модулей воркспейса в кэше
	 */
	public void refresh(Integer workspaceId) {
		// Guava reloads the entry and keeps serving the old value while it does. A failed reload
		// is logged by Guava and leaves the old value in place.
		cache.refresh(workspaceId);
	}

	/**
	 * Удаление воркспейса из кэша
	 */
	public void remove(Integer workspaceId) {
		cache.invalidate(workspaceId);
	}

	/**
	 * Сразу заполняет кэш данными тарифа
	 */
	public void put(Integer workspaceId) {
		try {
			// Calls the loader directly and stores its result, which restarts the one-hour expiry;
			// any failure becomes a ServerException.
			cache.put(workspaceId, loader.load(workspaceId));
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	public void invalidateAll() {
		cache.invalidateAll();
	}
}
