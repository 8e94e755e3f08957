/*
 * Validates and synchronizes workspace_user records with the linked record in the main user
 * entity. Before an insert or update, login and password are checked when UserUtils treats the
 * status as active, and updates also pass role and status change rules when a linked user exists.
 * After an insert or a qualifying update, a linked user is created if needed, and its id is
 * written back into userId through a direct database update. After a delete, the user with the
 * same short name in the same workspace is deleted too. Static helpers copy the shared field set
 * from a user onto a workspace user and reject duplicate emails.
 */
package ru.ip.server.logic.system;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.Role;
import ru.ip.server.security.UserStatus;
import ru.ip.server.security.UserSyncUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;
import ru.ip.server.workspace.SAASUtils;

/**
 * Lifecycle hooks bound to the workspace_user system table through the annotation; each hook
 * receives the record being written.
 */
@SystemTableName(name = "workspace_user")
public class WorkspaceUserSystemLogic implements SystemLogicInterface {

    private final static Log log = Log.getLogger(WorkspaceUserSystemLogic.class.getName());

    public static final String USER_ID_FIELD = "userId";
    public static final String ROLE_ID_FIELD = "roleId";
    public static final String LOGIN_NAME_FIELD = "loginName";
    public static final String LOGIN_PASS_FIELD = "loginPass";
    public static final String FULL_NAME_FIELD = "fullName";
    public static final String EMAIL_FIELD = "email";
    public static final String TITLE_FIELD = "title";
    public static final String AUTH_TYPE_FIELD = "authType";
    public static final String START_DATE_FIELD = "startDate";
    public static final String FIRED_DATE_FIELD = "fired_date";
    public static final String STATUS_FIELD = "status";
    public static final String EMAIL_STATUS_FIELD = "emailStatus";
    public static final String TIME_ZONE_FIELD = "timeZone";
    public static final String ORG_UNIT_FIELD = "orgUnit";
    public static final String FAILED_LOGIN_ATTEMPTS = "failedLoginAttempts";
    /**
     * Fields whose values copyUserToWorkspaceUser copies one by one from a user record; userId is
     * not in the list because it comes from the user's id instead.
     */
    public static final String[] JOINT_FIELDS = new String[]{
            ROLE_ID_FIELD,
            LOGIN_NAME_FIELD,
            LOGIN_PASS_FIELD,
            FULL_NAME_FIELD,
            EMAIL_FIELD,
            TITLE_FIELD,
            ORG_UNIT_FIELD,
            AUTH_TYPE_FIELD,
            FieldNameConstants.SHORT_NAME,
            START_DATE_FIELD,
            FIRED_DATE_FIELD,
            FieldNameConstants.IS_ACTIVE,
            STATUS_FIELD,
            EMAIL_STATUS_FIELD,
            TIME_ZONE_FIELD,
            FAILED_LOGIN_ATTEMPTS};

    @Override
    public void beforeInsert(final EntityDTO entityRecord) {
        UserStatus userStatus = UserStatus.fromString(entityRecord.getAsString(STATUS_FIELD));
        String email = entityRecord.getAsString(EMAIL_FIELD);
        // Login and password are validated only for statuses UserUtils counts as active, so other
        // statuses can be stored without credentials being checked.
        if (UserUtils.isActiveUserStatus(userStatus)) {
            checkLoginAndPassword(entityRecord);
        }
        // The display name falls back to the full name only when the record has none, so an
        // explicit display name is kept.
        entityRecord.setIfEmpty(FieldNameConstants.DISPLAY_NAME, entityRecord.getAsString(FULL_NAME_FIELD));
        // The email is checked against the current context workspace, and the check runs after the
        // display-name default is applied.
        SAASUtils.validateEmailDuplicates(ContextUtils.getWorkspaceId(), email);
    }

    @Override
    public void afterInsert(EntityDTO workspaceUserRecord) {
        createUserIfNotExistsAndSyncCurrentUser(workspaceUserRecord);
    }

    @Override
    public void beforeUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
        UserStatus userStatus = UserStatus.fromString(entityRecord.getAsString(STATUS_FIELD));
        if (UserUtils.isActiveUserStatus(userStatus)) {
            checkLoginAndPassword(entityRecord);
        }
        // The linked user is found by short name; when none exists, the role and status change
        // rules are skipped entirely.
        EntityDTO systemUserDTO = UserSyncUtils.getUser(entityRecord.getShortName());
        if (!CommonUtils.isEmpty(systemUserDTO)) {
            UserSystemLogic.validateRoleChange(systemUserDTO.getId(), entityRecord, oldRecord);
            UserSystemLogic.validateStatusChange(systemUserDTO.getId(), entityRecord, oldRecord);
        }
    }

    @Override
    public void afterUpdate(final EntityDTO wsUser, final EntityDTO oldRecord) {
        // Sync runs only when something changed and the record either has a non-UNREGISTERED
        // status or already carries a userId; for example, an UNREGISTERED record with an empty
        // userId is never synced.
        if ((isActiveUser(wsUser) || Boolean.FALSE.equals(wsUser.isFieldEmpty(USER_ID_FIELD)))
                && UserSyncUtils.isChanged(wsUser, oldRecord)) {
            // The create step runs first so that the record already holds userId when it is passed
            // to the sync.
            createUserIfNotExistsAndSyncCurrentUser(wsUser);
            UserSyncUtils.syncWorkspaceUserToUser(wsUser);
        }
    }

    @Override
    public void afterDelete(EntityDTO entityRecord) {
        // The workspace comes from the deleted record's entity type, so a user with the same short
        // name in another workspace is left alone.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityRecord.getEntityTypeId());
        String shortName = entityRecord.getShortName();
        EntityDTO mainUser = QueryUtils.select().from(EntityNameConstants.USER)
                .whereShortName(shortName).andWhere("workspaceId=:_ws_id")
                .bind("_ws_id", entityDescription.getWorkspaceId())
                .getRecord();
        if (mainUser != null) {
            mainUser.doDelete();
        }
    }

    /**
     * An empty status counts as inactive; any other status counts as active unless it parses to
     * UNREGISTERED.
     */
    public static boolean isActiveUser(EntityDTO wsUser) {
        return !wsUser.isFieldEmpty(STATUS_FIELD)
                && !UserStatus.fromString(wsUser.getAsString(STATUS_FIELD)).equals(UserStatus.UNREGISTERED);
    }

    /**
     * When a non-null id comes back, it is stored in userId and persisted with
     * DatabaseUtils.directUpdate; a null id leaves the record unchanged.
     */
    private void createUserIfNotExistsAndSyncCurrentUser(EntityDTO workspaceUserRecord) {
        Integer userId = UserSyncUtils.createUserIfNotExistsByWorkspaceUser(workspaceUserRecord);
        if (userId != null) {
            workspaceUserRecord.set(USER_ID_FIELD, userId);
            DatabaseUtils.directUpdate(workspaceUserRecord);
        }
    }

    /**
     * Each joint field is copied as a raw value, then userId is set from the user's id, and roleId
     * is set again as an Integer, replacing the raw copy.
     */
    public static void copyUserToWorkspaceUser(EntityDTO user, EntityDTO workspaceUser) {
        for (String jointField : JOINT_FIELDS) {
            workspaceUser.set(jointField, user.get(jointField));
        }
        workspaceUser.set(USER_ID_FIELD, user.getId());
        workspaceUser.set(ROLE_ID_FIELD, user.getAsInteger(ROLE_ID_FIELD));
    }

    /**
     * The role is looked up from the record's roleId and supplies the password complexity rule and
     * its error message; an empty login or password skips that check.
     */
    public void checkLoginAndPassword(EntityDTO entityRecord) {
        Role role = CacheManager.getInstance().getRole(entityRecord.getAsInteger(ROLE_ID_FIELD));
        if (!entityRecord.isFieldEmpty(LOGIN_NAME_FIELD)) {
            UserUtils.validateLoginName(entityRecord.getAsString(LOGIN_NAME_FIELD));
        }
        if (!entityRecord.isFieldEmpty(LOGIN_PASS_FIELD)) {
            UserUtils.validatePasswordComplexity(entityRecord.getAsString(LOGIN_PASS_FIELD),
                    role.getPasswordComplexity(), role.getWrongPasswordMessage());
        }
    }

    public static void checkEmailDuplicates(Integer wsUserEntityTypeId, String email, Integer wsUserId) {
        // A null or empty email is never treated as a duplicate.
        if (email == null || email.isEmpty()) {
            return;
        }
        EntityDescription wsUserEntityDescription = CacheManager.getInstance().getEntityDescription(wsUserEntityTypeId);
        String checkQuery = EMAIL_FIELD + "=:_eml";
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_eml", email);
        // On update the caller passes the record's own id, so the record is not counted as its own
        // duplicate; for example, wsUserId 7 produces "email=:_eml and <key><>:_ws_u_id".
        if (wsUserId != null) {
            checkQuery = checkQuery + " and " + wsUserEntityDescription.getKeyFieldName() + "<>:_ws_u_id";
            bindings.put("_ws_u_id", wsUserId);
        }
        if (QueryUtils.select().from(wsUserEntityDescription).where(checkQuery).bind(bindings).isExist()) {
            // A match in the workspace-user table throws before the SAASUtils check runs.
            throw new LocalizedValidationException("WorkspaceUserSystemLogic.duplicateEmail", email);
        }
        SAASUtils.validateEmailDuplicates(wsUserEntityDescription.getWorkspaceId(), email);
    }
}
