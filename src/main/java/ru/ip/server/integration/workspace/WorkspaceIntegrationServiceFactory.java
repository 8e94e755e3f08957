/*
 * Looks up active workspace integration records and turns each into the matching service object.
 * The string overload finds the active record for the current context workspace and delegates to
 * the record overload. That overload reads the stored integrationType and dispatches: both email
 * types share connection fields, Telegram picks a mode, and Express reuses generic columns. Null
 * is returned when no record exists, its type is empty, or the type matches no branch.
 */
package ru.ip.server.integration.workspace;

import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.WorkspaceIntegrationSystemLogic;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EncryptionUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkspaceIntegrationServiceFactory {

    private WorkspaceIntegrationServiceFactory() {
    }

    public static WorkspaceIntegrationService getIntegrationService(String integrationTypeString) {
        WorkspaceIntegrationType integrationType = CommonUtils.searchEnumItemByName(WorkspaceIntegrationType.class, integrationTypeString);

        // Filters on the workspace from the current context, the type name bound as a string, and
        // isActive=1, so inactive records are never returned.
        EntityDTO workspaceIntegrationDTO = QueryUtils.select().from("sys_workspace_integration")
                .where("workspaceId=:_ws_id and integrationType=:_i_type and isActive=1")
                .bind("_ws_id", ContextUtils.getWorkspaceId())
                .bind("_i_type", CastUtils.toTypedBindingValue(integrationType.name(), SystemDataType.STRING))
                .getRecord();

        // No active record means no service; callers receive null rather than an exception.
        if (CommonUtils.isEmpty(workspaceIntegrationDTO)) {
            return null;
        }

        return getIntegrationService(workspaceIntegrationDTO);
    }

    /**
     * The active integrations of this type in the workspace.
     */
    public static List<EntityDTO> getActiveIntegrations(Integer workspaceId, WorkspaceIntegrationType integrationType) {
        // Same filter as the string lookup, but the workspace id is passed in and every matching
        // row is returned instead of one.
        return QueryUtils.select().from("sys_workspace_integration")
                .where("workspaceId=:_ws_id and integrationType=:_i_type and isActive=1")
                .bind("_ws_id", workspaceId)
                .bind("_i_type", CastUtils.toTypedBindingValue(integrationType.name(), SystemDataType.STRING))
                .getRecordList();
    }

    public static WorkspaceIntegrationService getIntegrationService(EntityDTO workspaceIntegrationDTO) {
        // A record without integrationType cannot be dispatched, so it yields null.
        if (workspaceIntegrationDTO.isFieldEmpty("integrationType")) {
            return null;
        }

        WorkspaceIntegrationType integrationType = CommonUtils.searchEnumItemByName(WorkspaceIntegrationType.class,
                workspaceIntegrationDTO.getAsString("integrationType"));

        Integer workspaceId = workspaceIntegrationDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);

        if (WorkspaceIntegrationType.EMAIL_OUT.equals(integrationType) || WorkspaceIntegrationType.EMAIL_IN.equals(integrationType)) {
            String protocol = workspaceIntegrationDTO.getAsString("protocol");

            String hostName = workspaceIntegrationDTO.getAsString("remoteHost");

            Integer portNumber = workspaceIntegrationDTO.getAsInteger("remotePort");

            // Missing flags default to false, so a record with no TLS, SSL or authentication
            // columns set connects without them.
            boolean isTls = workspaceIntegrationDTO.getAsBooleanNullSub("enableTls", false);
            boolean isSsl = workspaceIntegrationDTO.getAsBooleanNullSub("enableSsl", false);
            boolean authRequired = workspaceIntegrationDTO.getAsBooleanNullSub("authenticationRequired", false);

            String userName = workspaceIntegrationDTO.getAsString("userName");
            // The token is stored encrypted and is decrypted with the shared key before being
            // handed to either email service.
            String accessToken = EncryptionUtils.decryptValue(workspaceIntegrationDTO, "accessToken", WorkspaceIntegrationSystemLogic.ENCRYPTION_KEY);

            if (WorkspaceIntegrationType.EMAIL_OUT.equals(integrationType)) {
                // The constructor takes the SSL flag before the TLS flag.
                EmailOutWorkspaceIntegrationService integrationService = new EmailOutWorkspaceIntegrationService(workspaceId,
                        protocol, hostName, portNumber, isSsl, isTls, authRequired, userName, accessToken);

                // Outgoing mail also receives the DKIM domain, selector and decrypted RSA key for
                // signing.
                integrationService.initDKIMSigner(
                        workspaceIntegrationDTO.getAsString("dkimDomain"),
                        workspaceIntegrationDTO.getAsString("dkimSelector"),
                        EncryptionUtils.decryptValue(workspaceIntegrationDTO, "dkimRsaKey", WorkspaceIntegrationSystemLogic.ENCRYPTION_KEY));

                return integrationService;
            } else {
                EmailInWorkspaceIntegrationService integrationService = new EmailInWorkspaceIntegrationService(workspaceId,
                        protocol, hostName, portNumber, isSsl, isTls, authRequired, userName, accessToken);

                // Incoming mail reads from the folder named in the record.
                integrationService.setInboxFolderName(workspaceIntegrationDTO.getAsString("inboxFolderName"));
                return integrationService;
            }
        } else if (WorkspaceIntegrationType.TELEGRAM.equals(integrationType)) {
            String accessToken = EncryptionUtils.decryptValue(workspaceIntegrationDTO, "accessToken", WorkspaceIntegrationSystemLogic.ENCRYPTION_KEY);

            // A missing or unrecognised telegram_integration_type falls back to INTERACTION.
            TelegramIntegrationType telegramIntegrationType = TelegramIntegrationType.fromString(
                    workspaceIntegrationDTO.getAsString("telegram_integration_type")).orElse(TelegramIntegrationType.INTERACTION);

            return telegramIntegrationType.getIntegrationService(workspaceId, accessToken, workspaceIntegrationDTO);
        } else if (WorkspaceIntegrationType.EXPRESS.equals(integrationType)) {
            String accessToken = EncryptionUtils.decryptValue(workspaceIntegrationDTO, "accessToken", WorkspaceIntegrationSystemLogic.ENCRYPTION_KEY);
            // Express reuses the generic userName column as the bot id and remoteHost as the
            // server name.
            String botId = workspaceIntegrationDTO.getAsString("userName");
            String fqdn = workspaceIntegrationDTO.getAsString("remoteHost");
            return new ExpressBotWorkspaceIntegrationService(workspaceId, fqdn, botId, accessToken);
        }

        // Reached when the stored type matches none of the four constants.
        return null;
    }
}
