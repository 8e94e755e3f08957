/*
 * Runs as a background thread that wakes every wakeupInterval milliseconds and processes the
 * active integrations of one type for one workspace. On each pass it checks that Hibernate is up
 * and marks the daemon UP. It then sets the daemon session context and asks the factory for the
 * active integrations. Each integration's service gets login, process and logout in that order.
 * The integration type and daemon user are fixed in the constructor from the daemon name and short
 * name. Any exception that escapes a pass marks the daemon DOWN, reports the error and ends the
 * thread for good.
 */
package ru.ip.server.deamon;

import java.util.Collections;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerContext;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.workspace.WorkspaceIntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.WorkspaceIntegrationSystemLogic;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.User;

/**
 * <h1>Демон интеграций Workspace.</h1>
 * Периодически обрабатывает в отдельном потоке активные интеграции своего типа для рабочего пространства.
 */
public class WorkspaceIntegrationDaemon extends Thread {

    private static final Log log = Log.getLogger(WorkspaceIntegrationDaemon.class.getName());
    public static final String WORKSPACE_INTEGRATION_EMAIL_OUT = "workspace_sending_emails";
    public static final String WORKSPACE_INTEGRATION_EMAIL_IN = "workspace_receiving_emails";
    public static final String WORKSPACE_INTEGRATION_TELEGRAM = "workspace_telegram_bot";

    private final Integer daemonId;
    private final Integer workspaceId;
    private final String daemonName;
    private final String daemonShortName;
    private final Integer wakeupInterval;

    private final WorkspaceIntegrationType integrationType;
    private final User daemonUser;

    public WorkspaceIntegrationDaemon(EntityDTO daemonDTO) {
        // The record stores wakeupInterval in seconds, and it is multiplied here into the
        // milliseconds that sleep expects, so 30 becomes 30000. A missing value fails here with a
        // NullPointerException on unboxing.
        this(daemonDTO.getId(), daemonDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                daemonDTO.getAsString("deamonName"), daemonDTO.getShortName(),
                daemonDTO.getAsInteger("wakeupInterval") * 1000);
    }

    public WorkspaceIntegrationDaemon(Integer daemonId, Integer workspaceId, String daemonName,
                                      String daemonShortName, Integer wakeupInterval) {

        this.daemonId = daemonId;
        this.workspaceId = workspaceId;
        this.daemonName = daemonName;
        this.daemonShortName = daemonShortName;
        this.wakeupInterval = wakeupInterval;

        // The type resolved from daemonName is used both to filter active integrations and to
        // detect system-workspace e-mail.
        this.integrationType = WorkspaceIntegrationSystemLogic.getWorkspaceIntegrationTypeByDaemonName(daemonName);
        this.daemonUser = User.getDaemonUser(daemonShortName);

        setName(DaemonThread.getThreadName(this.daemonShortName));
        // setDaemon must be called before start(), because Thread rejects it on a live thread; as
        // a daemon thread it does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {

        log.info("Running daemon thread: '" + daemonName + "', wakeupInterval: " + wakeupInterval + ", thread: " +
                Thread.currentThread().getId());

        // The loop ends only through the catch block. An interrupt that arrives during sleep
        // surfaces as InterruptedException, which is caught there, so stopping the thread also
        // marks it DOWN and sends an error.
        while (!isInterrupted()) {

            try {

                // While Hibernate is down the status is not touched; the pass only logs a warning
                // and waits for the next wakeup.
                if (ServerContext.getInstance().isHibernateUp()) {

                    DaemonThread.updateStatus(daemonId, DaemonInfoStatus.UP);
                    // The context is set again on every pass, before integrations are fetched and
                    // processed.
                    SessionContextHolder.setDaemonContext(daemonUser, workspaceId);

                    // The system workspace's e-mail is sent and received by SendEmailThread and
                    // IMAPEmailReceiverThread (enableSendingEmails, enableReceivingEmails), so that
                    // each message is handled by one thread only.
                    List<EntityDTO> workspaceIntegrations = isSystemWorkspaceEmail() ? Collections.emptyList()
                            : WorkspaceIntegrationServiceFactory.getActiveIntegrations(workspaceId, integrationType);
                    for (EntityDTO workspaceIntegration : workspaceIntegrations) {
                        processIntegration(workspaceIntegration);
                    }


                } else {
                    log.warn("HibernateUtil is DOWN. Try next time...");
                }

                // Sleeping after both branches means a down Hibernate is retried after the same
                // interval as a normal pass.
                sleep(wakeupInterval);

            } catch (Exception e) {
                log.error("WorkspaceIntegrationDaemon " + daemonName + " (" + daemonShortName + ") has been interrupted", e);
                DaemonThread.updateStatus(daemonId, DaemonInfoStatus.DOWN);
                DaemonThread.sendError(daemonId, e);
                // The interrupt flag is set and the method returns, so the thread finishes after a
                // single failure rather than retrying.
                interrupt();
                return;
            }
        }
    }

    private boolean isSystemWorkspaceEmail() {
        // True only for the system workspace combined with EMAIL_OUT or EMAIL_IN. Any other type
        // in the system workspace, and any type in another workspace, still goes through the
        // factory.
        return Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId) && (WorkspaceIntegrationType.EMAIL_OUT.equals(integrationType)
                || WorkspaceIntegrationType.EMAIL_IN.equals(integrationType));
    }

    /**
     * A null service is skipped. A failure is logged and does not stop the other integrations or
     * the thread. If process() throws after a successful login(), logout() is still called.
     */
    private void processIntegration(EntityDTO workspaceIntegrationDTO) {
        WorkspaceIntegrationService integrationService =
                WorkspaceIntegrationServiceFactory.getIntegrationService(workspaceIntegrationDTO);
        if (integrationService == null) return;
        try {
            // If login throws, the inner try is never entered, so logout is not called and the
            // failure goes straight to the outer catch.
            integrationService.login();
            try {
                integrationService.process();
            } finally {
                integrationService.logout();
            }
        } catch (Exception e) {
            log.error("Failed process workspaceIntegration: " + workspaceIntegrationDTO, e);
        }
    }

}
