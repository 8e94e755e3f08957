package ru.ip.server.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ip.server.Constants;
import ru.ip.server.TestDatabase;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.database.write.RealIPSession;

class HibernateUtilTest {

    private static TestDatabase db;

    @BeforeAll
    static void start() throws Exception {
        db = TestDatabase.create();
        HibernateUtil.startSystemFactory();
        HibernateUtil.start();
    }

    @AfterAll
    static void stop() throws Exception {
        db.close();
    }

    @Test
    void readsMetadataAndWritesThroughTheEntityMappings() {
        EntityType user = DBFactory.getInstance().getEntityTypeDAO().getRecordByID(EntityType.class, 3);
        assertEquals("ipuser", user.getSqlTableMain());
        assertTrue(HibernateUtil.isSessionFactoryUp(Constants.SYSTEM_WORKSPACE_ID));

        Map<String, Object> row = new HashMap<>();
        row.put("eventname", "LOGIN");
        row.put("userid", 1);
        row.put("isactive", true);
        RealIPSession writer = new RealIPSession(Constants.SYSTEM_WORKSPACE_ID);
        writer.save("loginhistory0", row);
        writer.commit();
        writer.close();
        row.put("eventname", "LOGOUT");
        writer = new RealIPSession(Constants.SYSTEM_WORKSPACE_ID);
        writer.update("loginhistory0", row);
        writer.commit();
        writer.close();

        try (Session session = HibernateUtil.getSessionFactory(Constants.SYSTEM_WORKSPACE_ID).openSession()) {
            Object[] stored = (Object[]) session.createNativeQuery("select login_history_id, event_name, is_active from iploginhistory").getSingleResult();
            assertEquals(row.get("loginhistoryid"), stored[0]);
            assertTrue((Integer) stored[0] >= 1000, "id comes from the table's sequence");
            assertEquals("LOGOUT", stored[1]);
            assertEquals(1, stored[2]);
        }
    }

    @Test
    void reloadWaitsWhileReconfigurationIsDisabled() {
        WorkspaceSessionFactory factory = HibernateUtil.getWorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID);
        SessionFactory before = factory.getSessionFactory();
        factory.disableReconfiguration();
        HibernateUtil.reloadSessionFactory(Constants.SYSTEM_WORKSPACE_ID);
        assertSame(before, factory.getSessionFactory());
        factory.enableReconfiguration();
        HibernateUtil.reloadSessionFactory(Constants.SYSTEM_WORKSPACE_ID);
        assertNotSame(before, factory.getSessionFactory());
        assertTrue(factory.isOpen());
    }
}
