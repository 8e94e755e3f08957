/*
 * Base daemon loop for the system workspace's email integrations of one type; each subclass
 * supplies the type and the enabling check. run checks isEnabled once, then repeats a pass and a
 * ten-second sleep until it is interrupted. A pass runs only when Hibernate is up, and for each
 * active integration it logs in, processes and logs out. Exceptions are logged per integration, so
 * one of them does not stop the loop.
 */
package ru.ip.server.integration.email;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.workspace.WorkspaceIntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Демон почтовых интеграций системного рабочего пространства: раз в WAKEUP_INTERVAL выполняет каждую активную.
 * Работает, только если это включено в system.properties; без настроенной интеграции ждёт её.
 */
abstract class EmailIntegrationThread extends Thread {
    private static final Log log = Log.getLogger(EmailIntegrationThread.class.getName());
    public static final long WAKEUP_INTERVAL = 10000L;

    private final WorkspaceIntegrationType integrationType;

    EmailIntegrationThread(String name, WorkspaceIntegrationType integrationType) {
        this.integrationType = integrationType;
        setName(name);
        // Daemon, so a running loop does not keep the JVM from exiting.
        setDaemon(true);
    }

    abstract boolean isEnabled();

    @Override
    public void run() {
        // Checked only at start; enabling the property later does not start the loop.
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
                // The InterruptedException cleared the flag; setting it again lets the loop
                // condition end the thread.
                interrupt();
            }
        }
    }

    /**
     * One pass: login, process and logout of each active integration of this type in the system
     * workspace. A failure is logged, the other integrations go on and the next pass tries again.
     */
    void processIntegration() {
        // Before Hibernate is up the pass is skipped and tried again after the next sleep.
        if (!ServerContext.getInstance().isHibernateUp()) {
            return;
        }
        try {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            for (EntityDTO workspaceIntegrationDTO : WorkspaceIntegrationServiceFactory.getActiveIntegrations(
                    Constants.SYSTEM_WORKSPACE_ID, integrationType)) {
                processIntegration(workspaceIntegrationDTO);
            }
        } catch (Exception e) {
            // Catches failures of the context setup or of reading the active integrations.
            log.error(getName() + " failed: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    private void processIntegration(EntityDTO workspaceIntegrationDTO) {
        try {
            WorkspaceIntegrationService integrationService =
                    WorkspaceIntegrationServiceFactory.getIntegrationService(workspaceIntegrationDTO);
            if (integrationService == null) {
                return;
            }
            integrationService.login();
            try {
                integrationService.process();
            } finally {
                // Runs after a successful login even when process throws; a failed login skips
                // both process and logout.
                integrationService.logout();
            }
        } catch (Exception e) {
            log.error(getName() + " failed for " + workspaceIntegrationDTO.getAsString("userName") + ": "
                    + ExceptionUtils.getCauseMessage(e), e);
        }
    }
}
