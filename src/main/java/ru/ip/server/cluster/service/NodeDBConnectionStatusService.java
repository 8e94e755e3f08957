package ru.ip.server.cluster.service;

import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.Session;

import ru.ip.server.database.HibernateUtil;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Проверка соединения узла с базой данных системы.
 */
public class NodeDBConnectionStatusService {

    static final String CONNECTED = "connected";
    private static final int VALIDATION_TIMEOUT_SECONDS = 5;

    /**
     * "connected" when a connection of the system session factory is valid; otherwise the reason.
     */
    public String getDatabaseConnectionStatus() {
        Session session = null;
        try {
            session = HibernateUtil.getSystemSession();
            AtomicBoolean isValid = new AtomicBoolean(false);
            session.doWork(connection -> isValid.set(connection.isValid(VALIDATION_TIMEOUT_SECONDS)));
            return isValid.get() ? CONNECTED : "invalid connection";
        } catch (Exception e) {
            return "error: " + ExceptionUtils.getCauseMessage(e);
        } finally {
            HibernateUtil.closeSession(session);
        }
    }
}
