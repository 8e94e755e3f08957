package ru.ip.server.integration.email;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.integration.workspace.WorkspaceIntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Демон почтовой интеграции системного рабочего пространства: раз в WAKEUP_INTERVAL выполняет её.
 * Работает, только если это включено в system.properties; без настроенной интеграции ждёт её.
 */
abstract class EmailIntegrationThread extends Thread {
    private static final Log log = Log.getLogger(EmailIntegrationThread.class.getName());
    public static final long WAKEUP_INTERVAL = 10000L;

    private final WorkspaceIntegrationType integrationType;

    EmailIntegrationThread(String name, WorkspaceIntegrationType integrationType) {
        this.integrationType = integrationType;
        setName(name);
        setDaemon(true);
    }

    abstract boolean isEnabled();

    @Override
    public void run() {
        if (!isEnabled()) {
            log.info(getName() + " is disabled");
            return;
        }
        log.info("Running daemon thread: '" + getName() + "', wakeupInterval: " + WAKEUP_INTERVAL);
        while (!isInterrupted()) {
            try {
                processIntegration();
                sleep(WAKEUP_INTERVAL);
            } catch (InterruptedException e) {
                interrupt();
            }
        }
    }

    /**
     * One pass: login, process and logout of the system workspace's integration of this type. A
     * failure is logged and the next pass tries again.
     */
    void processIntegration() {
        if (!ServerContext.getInstance().isHibernateUp()) {
            return;
        }
        try {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            WorkspaceIntegrationService integrationService =
                    WorkspaceIntegrationServiceFactory.getIntegrationService(integrationType.name());
            if (integrationService == null) {
                log.trace("No active " + integrationType + " integration in the system workspace");
                return;
            }
            integrationService.login();
            try {
                integrationService.process();
            } finally {
                integrationService.logout();
            }
        } catch (Exception e) {
            log.error(getName() + " failed: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }
}
