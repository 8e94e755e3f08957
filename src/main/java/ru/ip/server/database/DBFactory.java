/*
 * Holds one eagerly created, process-wide instance that owns a single composite table DAO and a
 * single entity type DAO. Every caller of getInstance receives the same two objects, so they are
 * shared by all callers.
 */
package ru.ip.server.database;

import ru.ip.server.database.table.composite.CompositeTableDAOImpl;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.database.table.single.EntityTypeDAOImpl;
import ru.ip.server.database.table.single.PhysicalTableDAO;

/**
 * Hands out the data access objects.
 */
public class DBFactory {

    private static final DBFactory instance = new DBFactory();

    private final CompositeTableDAOImpl compositeTableDAO = new CompositeTableDAOImpl();
    private final PhysicalTableDAO<EntityType> entityTypeDAO = new EntityTypeDAOImpl();

    public static DBFactory getInstance() {
        return instance;
    }

    public CompositeTableDAOImpl getCompositeTableDAO() {
        return compositeTableDAO;
    }

    public PhysicalTableDAO<EntityType> getEntityTypeDAO() {
        return entityTypeDAO;
    }
}
