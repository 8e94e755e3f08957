package ru.ip.server.database;

import ru.ip.server.entity.EntityDTO;

/**
 * Writes a record straight to its table, past the entity's business logic.
 */
public class DatabaseUtils {

    private DatabaseUtils() {
    }

    public static void directInsert(EntityDTO entity) {
        DBFactory.getInstance().getCompositeTableDAO().doInsert(entity);
    }

    public static void directUpdate(EntityDTO entity) {
        DBFactory.getInstance().getCompositeTableDAO().doUpdate(entity);
    }

    public static void directDelete(EntityDTO entity) {
        DBFactory.getInstance().getCompositeTableDAO().doDelete(entity);
    }
}
