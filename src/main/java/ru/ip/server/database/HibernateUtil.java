package ru.ip.server.database;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.database.table.single.WorkspaceDAOImpl;
import ru.ip.server.logging.Log;

/**
 * Entry point to the Hibernate session factories: the system schema's and one per active
 * workspace, held by SessionFactoryCache.
 */
public class HibernateUtil {

    private static final Log log = Log.getLogger(HibernateUtil.class);

    private static volatile WorkspaceSessionFactory metadataFactory;

    private HibernateUtil() {
    }

    /**
     * Starts the session factory of the system schema from system.properties.
     */
    public static synchronized void startSystemFactory() {
        if (metadataFactory == null || !metadataFactory.isOpen()) {
            metadataFactory = new WorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID, getSystemSchema(), SystemProperties.getDbUserName(), false);
        }
        SessionFactoryCache.getInstance().get(Constants.SYSTEM_WORKSPACE_ID);
    }

    static String getSystemSchema() {
        String schema = SystemProperties.getDbSystemSchema();
        return schema == null || schema.isEmpty() ? "system" : schema;
    }

    /**
     * Starts one session factory per active workspace of system.ipworkspace. A workspace whose
     * factory fails is logged and skipped.
     */
    public static void start() {
        for (Workspace workspace : new WorkspaceDAOImpl().getRecordsByQuery("Workspace", "isActive = 1")) {
            try {
                SessionFactoryCache.getInstance().get(workspace.getWorkspaceId());
            } catch (Exception e) {
                log.error("Failed to start session factory of workspace " + workspace.getShortName(), e);
            }
        }
    }

    /**
     * A session on the system schema that maps the metadata classes (EntityType, EntityField,
     * Workspace).
     */
    public static Session getSystemSession() {
        if (metadataFactory == null) {
            startSystemFactory();
        }
        return metadataFactory.getSessionFactory().openSession();
    }

    /**
     * A null workspace id means the system workspace.
     */
    public static WorkspaceSessionFactory getWorkspaceSessionFactory(Integer workspaceId) {
        return SessionFactoryCache.getInstance().get(workspaceId == null ? Constants.SYSTEM_WORKSPACE_ID : workspaceId);
    }

    public static SessionFactory getSessionFactory(Integer workspaceId) {
        return getWorkspaceSessionFactory(workspaceId).getSessionFactory();
    }

    public static boolean isSessionFactoryUp(Integer workspaceId) {
        return SessionFactoryCache.getInstance().isPresent(workspaceId)
                && SessionFactoryCache.getInstance().get(workspaceId).isOpen();
    }

    public static void reloadSessionFactory(Integer workspaceId) {
        getWorkspaceSessionFactory(workspaceId).configureSessionFactory();
    }

    public static void closeSession(Session session) {
        if (session != null && session.isOpen()) {
            session.close();
        }
    }

    /**
     * Closes every session factory.
     */
    public static synchronized void shutdown() {
        SessionFactoryCache.getInstance().invalidateAll();
        if (metadataFactory != null) {
            metadataFactory.close();
            metadataFactory = null;
        }
    }
}
