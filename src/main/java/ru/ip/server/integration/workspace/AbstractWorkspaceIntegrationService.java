package ru.ip.server.integration.workspace;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Service;
import javax.mail.Session;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Base of the workspace integration services: the workspace whose integration record built it,
 * and the connection steps that the mail integrations share.
 */
public abstract class AbstractWorkspaceIntegrationService implements WorkspaceIntegrationService {

    private static final Log log = Log.getLogger(AbstractWorkspaceIntegrationService.class.getName());

    protected final Integer workspaceId;

    protected AbstractWorkspaceIntegrationService(Integer workspaceId) {
        this.workspaceId = workspaceId;
    }

    /**
     * JavaMail session of a mail integration, with SSL, STARTTLS and authentication of its protocol as set.
     */
    protected static Session mailSession(String protocol, boolean isSsl, boolean isTls, boolean authRequired) {
        Properties properties = new Properties();
        properties.put("mail." + protocol + ".ssl.enable", String.valueOf(isSsl));
        properties.put("mail." + protocol + ".starttls.enable", String.valueOf(isTls));
        properties.put("mail." + protocol + ".auth", String.valueOf(authRequired));
        return Session.getInstance(properties);
    }

    /**
     * Closes the mail connection, if there is one; a failure is only logged.
     */
    protected static void closeMailService(Service service, String protocol) {
        try {
            if (service != null) {
                service.close();
            }
        } catch (MessagingException e) {
            log.warn("Failed close " + protocol + " connection: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Fails unless the mail connection is open.
     */
    protected static void checkMailConnection(Service service, String protocol, String hostName, Integer portNumber) {
        if (service == null || !service.isConnected()) {
            throw new ServerException("No connection to " + protocol + "://" + hostName + ":" + portNumber);
        }
    }
}
