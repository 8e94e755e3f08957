/*
 * Helpers for automated-test sessions: they recognize the autotest login and return an autotest
 * workspace to a reusable state. releaseAutoTestWorkspace applies its guards in order (id below 3
 * or template, current user, display-name prefix, owner present) and returns early when any of
 * them fails. When all pass, it renames the owner to a random address, deletes invited users
 * through deleteTestUsers, then marks the workspace AVAILABLE under that same address.
 */
package ru.ip.server.support;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.workspace.WorkspaceDeploymentStatus;
import ru.ip.server.workspace.WorkspaceUtils;

public class AutoTestUtils {
    private static final Log log = Log.getLogger(AutoTestUtils.class.getName());
    /**
     * It is compared against the lowercased display name, so a name such as "AutoTest run 5"
     * qualifies because it becomes "autotest run 5".
     */
    private static final String AUTO_TEST_WORKSPACE_PREFIX = "autotest";
    private static final String AUTO_TEST_LOGIN_NAME = "autotest";
    /**
     * This is a SQL LIKE pattern in which % matches any suffix, so every email starting with
     * partner.models is matched.
     */
    private static final String INVITED_USER_LOGIN_NAME = "partner.models%";

    /**
     * защищаем конструктор
     */
    private AutoTestUtils() {
        super();
    }

    /**
     * проверяет, является ли залогиненная сессия автотестом
     * 
     * @return
     */
    public static boolean isAutoTestCurrentUser() {
        // Calling equalsIgnoreCase on the constant returns false, without failing, when the
        // current login is null.
        return AUTO_TEST_LOGIN_NAME.equalsIgnoreCase(ContextUtils.getCurrentUserLogin());
    }

    /**
     * переустанавливает владельца воркспейса на случайный адрес в домене reserved.example, а также displayName воркспейса. также удаляем юзеров, приглашенных под autotest
     * воркспейсом
     * 
     * @param workspaceDTO
     */
    public static void releaseAutoTestWorkspace(final EntityDTO workspaceDTO) {
        // Workspaces with an id below 3, and template workspaces found by short name, are skipped
        // silently with no log line.
        if (workspaceDTO.getId().intValue() < 3 || WorkspaceUtils.TEMPLATE_WS_MAP.containsKey(workspaceDTO.getShortName())) {
            return;
        }

        if (!isAutoTestCurrentUser()) {
            log.warn(String.format("%s user not authorized to release workspace", ContextUtils.getCurrentUserLogin()));
            return;
        }

        final String displayName = workspaceDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        if (displayName == null || !displayName.toLowerCase().startsWith(AUTO_TEST_WORKSPACE_PREFIX)) {
            log.warn(String.format("workspace with displayName %s can't be released", displayName));
            return;
        }

        // The owner is the USER record whose id is stored in the workspace's manager field; if
        // there is none, nothing is changed and no users are deleted.
        final EntityDTO ownerDTO = QueryUtils.getRecordById("USER", workspaceDTO.getAsInteger("manager"));
        if (ownerDTO == null) {
            return;
        }
        // This is eight random characters plus the domain, and the same string becomes the email,
        // login, full name and workspace display name.
        final String reservedEmail = CommonUtils.randString(8) + "@reserved.example";
        ownerDTO.set("email", reservedEmail);
        ownerDTO.set("loginName", reservedEmail);
        ownerDTO.set("fullName", reservedEmail);
        // The owner's workspace id is pointed at the workspace being released.
        ownerDTO.set(FieldNameConstants.WORKSPACE_ID, workspaceDTO.getId());
        ownerDTO.doUpdate();

        // This runs after the owner update, and any failure inside it is only logged, so the
        // workspace is still marked AVAILABLE.
        deleteTestUsers(workspaceDTO.getId());

        workspaceDTO.set("deploymentStatus", WorkspaceDeploymentStatus.AVAILABLE);
        workspaceDTO.set(FieldNameConstants.DISPLAY_NAME, reservedEmail);
        workspaceDTO.doUpdate();
    }

    /**
     * удаляет юзеров, приглашенных под воркспейсом автотеста
     * 
     * @param workspaceId
     */
    private static void deleteTestUsers(final Integer workspaceId) {
        // The named parameter is bound below, and the same query and bindings serve both deletes.
        final String userDeleteQuery = "email like :_user_login_prefix";
        try {
            final Map<String, Object> bindings = new HashMap<>();
            bindings.put("_user_login_prefix", INVITED_USER_LOGIN_NAME);
            // The workspace_user rows are deleted through this workspace's own entity description,
            // before the USER table.
            final EntityDescription wsUserEntityDescription = CacheManager.getInstance().getEntityDescription(workspaceId, "workspace_user");
            final int wsDeletedCnt = DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(wsUserEntityDescription, userDeleteQuery, bindings);
            log.info(wsDeletedCnt + " workspace_users has been deleted from workspaceId " + workspaceId);
            // The USER delete filters only on email, with no workspace condition.
            final int usersDeletedCnt = DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.USER, userDeleteQuery, bindings);
            log.info(usersDeletedCnt + " users has been deleted from workspaceId " + workspaceId);
        } catch (final Exception e) {
            log.error("Failed delete testUsers for workspaceId=" + workspaceId, e);
        }

    }
}
