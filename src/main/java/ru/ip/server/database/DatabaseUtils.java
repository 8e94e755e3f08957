package ru.ip.server.database;

import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.entity.EntityDTO;

/**
 * Writes a record straight to its table, past the entity's business logic, and brings the caches
 * of this server that hold the record up to date (CacheUpdater; ClusterNode.execCommand leaves the
 * local node to the writer).
 */
public class DatabaseUtils {

    private DatabaseUtils() {
    }

    public static void directInsert(EntityDTO entity) {
        DBFactory.getInstance().getCompositeTableDAO().doInsert(entity);
        CacheUpdater.addCache(entity);
    }

    public static void directUpdate(EntityDTO entity) {
        DBFactory.getInstance().getCompositeTableDAO().doUpdate(entity);
        CacheUpdater.updateCache(entity);
    }

    public static void directDelete(EntityDTO entity) {
        DBFactory.getInstance().getCompositeTableDAO().doDelete(entity);
        CacheUpdater.removeCache(entity);
    }
}
