package ru.ip.server.integration.email;

import ru.ip.server.SystemProperties;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;

/**
 * Отправка писем системного EmailOut через SMTP-сервер интеграции EMAIL_OUT системного рабочего пространства.
 */
public class SendEmailThread extends EmailIntegrationThread {

    public SendEmailThread() {
        super("SendEmailThread", WorkspaceIntegrationType.EMAIL_OUT);
    }

    @Override
    boolean isEnabled() {
        return Boolean.TRUE.equals(SystemProperties.isEmailSendingEnabled());
    }
}
