/*
 * Caches Workspace records by id, at most about 1000 of them, reading each from the database
 * through WorkspaceDAOImpl on a miss. Short-name lookups turn the name into an id through
 * CacheManager, so both paths share one entry per workspace; put, refresh, remove and
 * invalidateAll let callers reload or drop entries.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.database.table.single.WorkspaceDAOImpl;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

/**
 * Кэш рабочих областей (system.ipworkspace) по workspaceId
 */
public class WorkspaceCache implements IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WorkspaceCache.class.getName());
    private static final WorkspaceCache instance = new WorkspaceCache(1000L);

    LoadingCache<Integer, Workspace> cache;
    CacheLoader<Integer, Workspace> loader = new CacheLoader<Integer, Workspace>() {
        @Override
        public Workspace load(@Nonnull Integer workspaceId) {
            // A new DAO per load. If it returns null for an unknown id, Guava rejects the null and
            // get throws ServerException.
            return new WorkspaceDAOImpl().getRecordByID(Workspace.class, workspaceId);
        }
    };

    public static WorkspaceCache getInstance() {
        return instance;
    }

    private WorkspaceCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public Workspace get(Integer key) {
        try {
            // Failures are logged with their cause and rethrown as ServerException without it.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Workspace with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Workspace with ID=" + key + " from cache.");
        }
    }

    public Workspace get(String shortName) {
        return get(CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.WORKSPACE, shortName));
    }

    @Override
    public void put(Integer id) {
        try {
            // cache.put rejects a null value, so an id with no record also ends as ServerException
            // here.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        // The old value stays readable during the reload; a failed reload is logged by Guava and
        // the old value is kept.
        cache.refresh(id);
    }

    @Override
    public void remove(Integer id) {
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
