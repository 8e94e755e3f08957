package ru.ip.server.integration.email;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.integration.workspace.WorkspaceIntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Получение писем в записи EmailIn с IMAP-сервера интеграции EMAIL_IN системного рабочего пространства.
 * Работает, только если это включено в system.properties; без настроенной интеграции ждёт её.
 */
public class IMAPEmailReceiverThread extends Thread {
    private static final Log log = Log.getLogger(IMAPEmailReceiverThread.class.getName());
    public static final long WAKEUP_INTERVAL = 10000L;

    public IMAPEmailReceiverThread() {
        setName("IMAPEmailReceiverThread");
        setDaemon(true);
    }

    @Override
    public void run() {
        if (!Boolean.TRUE.equals(SystemProperties.getInstance().isReceivingEmailsEnabled())) {
            log.info("Receiving emails is disabled");
            return;
        }
        log.info("Running daemon thread: 'IMAPEmailReceiverThread', wakeupInterval: " + WAKEUP_INTERVAL);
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
     * One pass: login, process and logout of the system workspace's EMAIL_IN integration. A failure
     * is logged and the next pass tries again.
     */
    void processIntegration() {
        if (!ServerContext.getInstance().isHibernateUp()) {
            return;
        }
        try {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            WorkspaceIntegrationService integrationService =
                    WorkspaceIntegrationServiceFactory.getIntegrationService(WorkspaceIntegrationType.EMAIL_IN.name());
            if (integrationService == null) {
                log.trace("No active EMAIL_IN integration in the system workspace");
                return;
            }
            integrationService.login();
            try {
                integrationService.process();
            } finally {
                integrationService.logout();
            }
        } catch (Exception e) {
            log.error("IMAPEmailReceiverThread failed: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }
}
