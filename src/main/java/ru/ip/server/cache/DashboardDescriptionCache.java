/*
 * Singleton Guava loading cache of DashboardDescription objects keyed by dashboard type id. A
 * lookup by workspace and dashboard name first gets that id from DashboardDescriptionIdCache. On a
 * miss, a DashboardDescription is built from the id. The entity hooks react both to dashboard type
 * records and to DASHBOARDFIELD rows, and in both cases use the record's dashboardTypeId field as
 * the key.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.utils.CommonUtils;

public class DashboardDescriptionCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(DashboardDescriptionCache.class.getName());
	/**
	 * Built with the one-argument constructor, so entries hold at most 10000 and never expire by
	 * time.
	 */
	private static final DashboardDescriptionCache instance = new DashboardDescriptionCache(10000L);
	LoadingCache<Integer, DashboardDescription> cache;
	CacheLoader<Integer, DashboardDescription> loader = new CacheLoader<Integer, DashboardDescription>() {
		@Override
		public DashboardDescription load(Integer key) throws Exception {
			return new DashboardDescription(key);
		}
	};

	public static DashboardDescriptionCache getInstance() {
		return instance;
	}

	private DashboardDescriptionCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	private DashboardDescriptionCache(Long maxSize) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	/**
	 * Any failure is logged with its cause, then reported as a LocalizedNotFoundException with the
	 * message key "Dashboard.notFound" and the id.
	 */
	public DashboardDescription get(Integer key) {
		try {
			return cache.get(key);
		}
		catch (Exception e) {
			log.error("Failed to load DashboardDescription with ID=" + key + " from cache.", e);
			throw new LocalizedNotFoundException("Dashboard.notFound", key);
		}
	}

	/**
	 * Only a checked ExecutionException from loading becomes a NotFoundException. Unchecked
	 * failures from the id lookup or from the loader, which Guava wraps as
	 * UncheckedExecutionException, leave this method unchanged.
	 */
	public DashboardDescription get(Integer workspaceId, String dashboardName) {
		try {
			Integer dashboardTypeId = DashboardDescriptionIdCache.getInstance().get(workspaceId, dashboardName);
			return cache.get(dashboardTypeId);
		} catch (ExecutionException e) {
			throw new NotFoundException("DashboardDescription with workspaceId=" + workspaceId + " and dashboardName='" + dashboardName + "' not found");
		}
	}

	/**
	 * Stores a description built by the caller as it is, replacing any entry for that id.
	 */
	public void put(Integer dashboardTypeId, DashboardDescription dashboardDescription) {
		cache.put(dashboardTypeId, dashboardDescription);
	}

	@Override
	public void put(Integer dashboardTypeId) {
		DashboardDescription eDesc = new DashboardDescription(dashboardTypeId);
		cache.put(dashboardTypeId, eDesc);
	}

	@Override
	public void refresh(Integer dashboardTypeId) {
		cache.refresh(dashboardTypeId);
	}

	@Override
	public void remove(Integer dashboardTypeId) {
		cache.invalidate(dashboardTypeId);
	}

	/**
	 * Runs Guava's pending maintenance now instead of leaving it to later reads and writes.
	 */
	public void cleanUp() {
		cache.cleanUp();
	}

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		Integer entityTypeId = entityDTO.getEntityTypeId();
		if (CommonUtils.isSame(entityTypeId, EntityNameConstants.DASHBOARDTYPE) || "DASHBOARDFIELD".equalsIgnoreCase(entityDTO.getTableName())) {
			refresh(entityDTO.getAsInteger("dashboardTypeId"));
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		Integer entityTypeId = entityDTO.getEntityTypeId();
		if (CommonUtils.isSame(entityTypeId, EntityNameConstants.DASHBOARDTYPE) || "DASHBOARDFIELD".equalsIgnoreCase(entityDTO.getTableName())) {
			remove(entityDTO.getAsInteger("dashboardTypeId"));
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
