/*
 * Keeps one WorkspaceSessionFactory per workspace id in a Guava loading cache. A factory is built
 * on first access and closed whenever the cache drops its entry, whether by expiry or by
 * invalidation. The system workspace is built from system properties, while any other workspace is
 * first looked up in the system schema to get its schema name and database user.
 */
package ru.ip.server.database;

import java.util.concurrent.TimeUnit;

import org.hibernate.Session;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.exception.ServerException;

/**
 * Workspace session factories by workspace id. A factory not used for dbInactiveSessionTimeout
 * seconds is closed by cleanUp() and built again on the next use.
 */
public class SessionFactoryCache {

    private static final SessionFactoryCache instance = new SessionFactoryCache();

    private final LoadingCache<Integer, WorkspaceSessionFactory> cache = CacheBuilder.newBuilder()
            .expireAfterAccess(SystemProperties.getInstance().getDbInactiveSessionTimeout(), TimeUnit.SECONDS)
            .removalListener((RemovalListener<Integer, WorkspaceSessionFactory>) n -> n.getValue().close())
            .build(new CacheLoader<Integer, WorkspaceSessionFactory>() {
                @Override
                public WorkspaceSessionFactory load(Integer workspaceId) {
                    // The system workspace is not read from the Workspace table, so it loads
                    // without a workspace row.
                    if (Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) {
                        return new WorkspaceSessionFactory(workspaceId, HibernateUtil.getSystemSchema(), SystemProperties.getDbUserName());
                    }
                    Workspace workspace;
                    // A short system session is opened only for the lookup and is closed by
                    // try-with-resources before the factory is built.
                    try (Session session = HibernateUtil.getSystemSession()) {
                        workspace = session.get(Workspace.class, workspaceId);
                    }
                    if (workspace == null) {
                        throw new ServerException("Workspace " + workspaceId + " not found");
                    }
                    // The schema name is the lower-cased short name, for example Sales gives
                    // sales.
                    return new WorkspaceSessionFactory(workspaceId, workspace.getShortName().toLowerCase(), workspace.getDBUserName());
                }
            });

    public static SessionFactoryCache getInstance() {
        return instance;
    }

    public WorkspaceSessionFactory get(Integer workspaceId) {
        // getUnchecked wraps a loader failure, such as the not-found ServerException, in an
        // unchecked exception.
        return cache.getUnchecked(workspaceId);
    }

    public boolean isPresent(Integer workspaceId) {
        return cache.getIfPresent(workspaceId) != null;
    }

    public void refresh(Integer workspaceId) {
        // Only a factory that is already cached gets reconfigured; this never loads one.
        WorkspaceSessionFactory factory = cache.getIfPresent(workspaceId);
        if (factory != null) {
            factory.configureSessionFactory();
        }
    }

    public void cleanUp() {
        cache.cleanUp();
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
