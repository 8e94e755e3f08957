package ru.ip.server.integration.email;

import ru.ip.server.SystemProperties;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;

/**
 * Получение писем в записи EmailIn с IMAP-сервера интеграции EMAIL_IN системного рабочего пространства.
 */
public class IMAPEmailReceiverThread extends EmailIntegrationThread {

    public IMAPEmailReceiverThread() {
        super("IMAPEmailReceiverThread", WorkspaceIntegrationType.EMAIL_IN);
    }

    @Override
    boolean isEnabled() {
        return Boolean.TRUE.equals(SystemProperties.getInstance().isReceivingEmailsEnabled());
    }
}
