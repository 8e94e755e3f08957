/*
 * Hooks for saving records of the sys_workspace_integration table, which hold per-workspace
 * integration settings. Before a save they enforce one integration per type and workspace (per
 * user name for inbound mail), fill a random short name when it is empty, encrypt the access token
 * and DKIM key, and test the connection of active records through the service the factory builds.
 * After a save they start or stop the cluster daemon tied to the integration type. Static helpers
 * map between integration types and daemon names in both directions.
 */
package ru.ip.server.logic.system;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cluster.service.ClusterService;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.deamon.DaemonList;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.workspace.WorkspaceIntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EncryptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "sys_workspace_integration")
public class WorkspaceIntegrationSystemLogic implements SystemLogicInterface {

    public static final String INTEGRATION_TYPE_FIELD = "integrationType";

    public static final String PROTOCOL_FIELD = "protocol";

    public static final String REMOTE_HOST_FIELD = "remoteHost";

    public static final String REMOTE_PORT_FIELD = "remotePort";

    public static final String ENABLE_TLS_FIELD = "enableTls";

    public static final String ENABLE_SSL_FIELD = "enableSsl";

    public static final String USER_NAME_FIELD = "userName";

    public static final String ACCESS_TOKEN_FIELD = "accessToken";

    public static final String INBOX_FOLDER_NAME = "inboxFolderName";

    public static final String AUTHENTICATION_REQUIRED_FIELD = "authenticationRequired";

    public static final String DKIM_RSA_KEY_FIELD = "dkimRsaKey";

    public static final String DKIM_DOMAIN_NAME = "dkimDomain";

    public static final String DKIM_SELECTOR = "dkimSelector";

    public static final String TYPE = "type";

    public static final String WORKSPACE_ID_FIELD = "workspaceId";

    /**
     * The same key is used in every encrypt call below, for both the access token and the DKIM key
     * fields.
     */
    public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // Uniqueness is checked first, so a duplicate is rejected before any encryption or
        // connection test is done.
        checkIntegrationTypeUnique(entityDTO);
        entityDTO.setIfEmpty(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        // Secrets are encrypted before validateConnection, so the service the factory builds sees
        // the encrypted values, not the plain ones.
        EncryptionUtils.encryptFieldValue(entityDTO, ACCESS_TOKEN_FIELD, ENCRYPTION_KEY);
        EncryptionUtils.encryptFieldValue(entityDTO, DKIM_RSA_KEY_FIELD, ENCRYPTION_KEY);
        validateConnection(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        // An inactive new record starts nothing; its daemon is started later by afterUpdate when
        // the record is switched on.
        if (entityDTO.isActive()) {
            Integer workspaceId = entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            WorkspaceIntegrationType integrationType =
                    CommonUtils.searchEnumItemByName(WorkspaceIntegrationType.class, entityDTO.getAsString(INTEGRATION_TYPE_FIELD));
            enableWorkspaceIntegrationDaemon(workspaceId, integrationType);
        }
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        checkIntegrationTypeUnique(entityDTO);
        entityDTO.setIfEmpty(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        // Encrypt only when the value differs from the stored one: an unchanged field already
        // holds encrypted text, and encrypting it again would add a second layer.
        if (!CommonUtils.isSame(entityDTO.getAsString(ACCESS_TOKEN_FIELD), oldEntityDTO.getAsString(ACCESS_TOKEN_FIELD))) {
            EncryptionUtils.encryptFieldValue(entityDTO, ACCESS_TOKEN_FIELD, ENCRYPTION_KEY);
        }
        if (!CommonUtils.isSame(entityDTO.getAsString(DKIM_RSA_KEY_FIELD), oldEntityDTO.getAsString(DKIM_RSA_KEY_FIELD))) {
            EncryptionUtils.encryptFieldValue(entityDTO, DKIM_RSA_KEY_FIELD, ENCRYPTION_KEY);
        }
        validateConnection(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        Integer workspaceId = entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        WorkspaceIntegrationType integrationType =
                CommonUtils.searchEnumItemByName(WorkspaceIntegrationType.class, entityDTO.getAsString(INTEGRATION_TYPE_FIELD));
        // Daemons react only to a change of the active flag; edits to other fields of an active
        // record leave the running daemon alone.
        if (!Objects.equals(entityDTO.isActive(), oldEntityDTO.isActive())) {
            // This is queried after the update is stored, so a record that has just been switched
            // off no longer matches; true means another active integration of the same type in
            // this workspace still needs the daemon.
            boolean activeCount = getActiveIntegrationsCount(workspaceId, integrationType);
            if (entityDTO.isActive()) {
                enableWorkspaceIntegrationDaemon(workspaceId, integrationType);
            } else if (!activeCount) {
                disableWorkspaceIntegrationDaemon(workspaceId, integrationType);
            }
        }
    }

    /**
     * Builds the field combination that must be unique in the table: workspace plus the
     * integration type in system case. For EMAIL_IN the user name is added, so one workspace can
     * hold several inbound mailboxes as long as their user names differ.
     */
    private void checkIntegrationTypeUnique(EntityDTO entityDTO) {
        Map<String, Object> checkValues = new LinkedHashMap<>();
        checkValues.put(WORKSPACE_ID_FIELD, entityDTO.get(WORKSPACE_ID_FIELD));
        checkValues.put(INTEGRATION_TYPE_FIELD, CommonUtils.toSystemCase(entityDTO.getAsString(INTEGRATION_TYPE_FIELD)));
        if (WorkspaceIntegrationType.EMAIL_IN.toString().equals(entityDTO.getAsString(INTEGRATION_TYPE_FIELD))) {
            checkValues.put(USER_NAME_FIELD, entityDTO.get(USER_NAME_FIELD));
        }
        ValidationUtils.checkUniqueFieldsValues(entityDTO.getTableName(), checkValues, entityDTO.getId());
    }

    /**
     * Runs only for active records, and a type for which the factory returns no service is saved
     * without a test. A failing login or test throws out of the before-hook and stops the save.
     * Logout sits in finally, so the session is closed either way, and the success message is
     * added only when both calls return.
     */
    private void validateConnection(EntityDTO entityDTO) {
        if (entityDTO.isActive()) {
            WorkspaceIntegrationService integrationService =
                    WorkspaceIntegrationServiceFactory.getIntegrationService(entityDTO);
            if (integrationService == null) {
                return;
            }
            try {
                integrationService.login();
                integrationService.testConnection();
            } finally {
                integrationService.logout();
            }
            ContextUtils.addMessage("Test Connection: SUCCESS");
        }
    }

    /**
     * Returns true when at least one active integration of the given type exists for the
     * workspace; it gives no count.
     */
    private boolean getActiveIntegrationsCount(Integer workspaceId, WorkspaceIntegrationType integrationType) {
        return QueryUtils.select().from("sys_workspace_integration").where("workspaceId=:_ws_id and integrationType=:_i_type and isActive=1")
                .bind("_ws_id", workspaceId)
                .bind("_i_type", CastUtils.toTypedBindingValue(integrationType.name(), SystemDataType.STRING))
                .isExist();
    }

    /**
     * Ensures a daemon info row exists for this type's daemon, then reads it back because the
     * cluster daemon is addressed by the row's short name. If the row still cannot be read,
     * nothing is started.
     */
    private void enableWorkspaceIntegrationDaemon(Integer workspaceId, WorkspaceIntegrationType integrationType) {
        String daemonName = getDaemonNameByIntegrationType(integrationType);
        DaemonList.createDaemonInfoIfNotExists(workspaceId, daemonName, 20);
        EntityDTO daemonInfo = getDaemonInfoRecord(workspaceId, daemonName);
        if (!CommonUtils.isEmpty(daemonInfo)) {
            ClusterService clusterService = new ClusterService();
            clusterService.startClusterDaemon(daemonInfo.getShortName());
        }
    }

    /**
     * Stops the cluster daemon and sets its row inactive, writing only while the row is still
     * active. When no row exists for this workspace and daemon name, nothing is done.
     */
    private void disableWorkspaceIntegrationDaemon(Integer workspaceId, WorkspaceIntegrationType integrationType) {
        String daemonName = getDaemonNameByIntegrationType(integrationType);
        EntityDTO daemonInfo = getDaemonInfoRecord(workspaceId, daemonName);
        if (!CommonUtils.isEmpty(daemonInfo)) {
            ClusterService clusterService = new ClusterService();
            clusterService.stopClusterDaemon(daemonInfo.getShortName());
            if (daemonInfo.isActive()) {
                daemonInfo.set(FieldNameConstants.IS_ACTIVE, false);
                DatabaseUtils.directUpdate(daemonInfo);
            }
        }
    }

    private EntityDTO getDaemonInfoRecord(Integer workspaceId, String daemonName) {
        return QueryUtils.select().from("deamonInfo")
                .where("workspaceId=:_ws_id and deamonName=:_d_name")
                .bind("_ws_id", workspaceId)
                .bind("_d_name", CastUtils.toTypedBindingValue(daemonName, SystemDataType.STRING))
                .getRecord();
    }

    /**
     * True for any of the three integration daemon names in any letter case; for example,
     * WORKSPACE_TELEGRAM_BOT maps to TELEGRAM.
     */
    public static boolean isWorkspaceIntegrationDaemonName(String daemonName) {
        return getWorkspaceIntegrationTypeByDaemonName(daemonName) != null;
    }

    /**
     * Case-insensitive reverse of getDaemonNameByIntegrationType; unknown names give null.
     */
    public static WorkspaceIntegrationType getWorkspaceIntegrationTypeByDaemonName(String daemonName) {
        if ("workspace_sending_emails".equalsIgnoreCase(daemonName)) {
            return WorkspaceIntegrationType.EMAIL_OUT;

        } else if ("workspace_receiving_emails".equalsIgnoreCase(daemonName)) {
            return WorkspaceIntegrationType.EMAIL_IN;

        } else if ("workspace_telegram_bot".equalsIgnoreCase(daemonName)) {
            return WorkspaceIntegrationType.TELEGRAM;
        }
        return null;
    }

    /**
     * Each of the three types maps to a fixed daemon name; any other value, including null, gives
     * null.
     */
    public static String getDaemonNameByIntegrationType(WorkspaceIntegrationType integrationType) {
        if (WorkspaceIntegrationType.EMAIL_OUT.equals(integrationType)) {
            return "workspace_sending_emails";

        } else if (WorkspaceIntegrationType.EMAIL_IN.equals(integrationType)) {
            return "workspace_receiving_emails";

        } else if (WorkspaceIntegrationType.TELEGRAM.equals(integrationType)) {
            return "workspace_telegram_bot";
        }
        return null;
    }
}
