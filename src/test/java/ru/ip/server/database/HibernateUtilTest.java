/*
 * Checks the reconfiguration guard of a workspace session factory. While reconfiguration is
 * disabled, reloadSessionFactory keeps the same Hibernate SessionFactory. Once it is enabled
 * again, a reload puts in a new factory that still reports as up. The first read through the
 * entity type DAO makes sure the factory is built and working before the guard is tried.
 */
package ru.ip.server.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.TestDatabase;
import ru.ip.server.database.table.single.EntityType;

class HibernateUtilTest {

    @Test
    void reloadWaitsWhileReconfigurationIsDisabled() throws Exception {
        try (TestDatabase db = TestDatabase.start()) {
            assertEquals("ipuser", DBFactory.getInstance().getEntityTypeDAO().getRecordByID(EntityType.class, EntityNameConstants.USER).getSqlTableMain());

            WorkspaceSessionFactory factory = HibernateUtil.getWorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID);
            SessionFactory before = factory.getSessionFactory();
            factory.disableReconfiguration();
            HibernateUtil.reloadSessionFactory(Constants.SYSTEM_WORKSPACE_ID);
            // The order disable, reload, compare is what proves that a reload under the guard
            // leaves the factory untouched.
            assertSame(before, factory.getSessionFactory());
            factory.enableReconfiguration();
            HibernateUtil.reloadSessionFactory(Constants.SYSTEM_WORKSPACE_ID);
            // The same reload call, made after enableReconfiguration, now replaces the factory.
            assertNotSame(before, factory.getSessionFactory());
            assertTrue(HibernateUtil.isSessionFactoryUp(Constants.SYSTEM_WORKSPACE_ID));
        }
    }
}
