/*
 * Helpers around user accounts: resolving a user and its time zone, creating or inviting users
 * keyed by a lowercased email, and checking logins and passwords against configurable regexes.
 * They also maintain USERROLE rows, manage system daemon users built from DEAMONINFO records, and
 * map between global user ids and per-workspace workspace_user rows. Lookups for the user of the
 * current context are served from ContextUtils before any cache or query. The workspace_user
 * lookups return null rather than throw when an id is missing, the table is absent or the query
 * fails, while creation and validation methods throw validation exceptions.
 */
package ru.ip.server.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.User;
import ru.ip.server.security.UserRole;
import ru.ip.server.security.UserStatus;
import ru.ip.server.security.UserType;

public class UserUtils {

    public static final Integer PWD_LIFE_TIME = 3;
    public static final String SYSTEM_DAEMON_USER_PREFIX = "system_daemon_user_";
    public static final String SYSTEM_DAEMON_USER_FULL_NAME_PREFIX = "Daemon User ";

    private UserUtils() {
    }

    public static User getUser(Integer userId) {
        if (userId == null) {
            return null;
        }
        // The current context's user is returned directly, without a cache lookup; a cache failure
        // for any other id gives null.
        if (CommonUtils.isSame(userId, ru.ip.server.utils.ContextUtils.getCurrentUserId())) {
            return ru.ip.server.utils.ContextUtils.getCurrentUser();
        }
        try {
            return CacheManager.getInstance().getUser(userId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For the current user, a missing user or zone falls back to the JVM default zone. For anyone
     * else, an unknown user throws IllegalArgumentException, while a user without a zone still
     * gets the default.
     */
    public static DateTimeZone getUserTimeZone(Integer userId) {
        if (CommonUtils.isSame(userId, ru.ip.server.utils.ContextUtils.getCurrentUserId())) {
            return Optional.ofNullable(ru.ip.server.utils.ContextUtils.getCurrentUser()).map(User::getTimeZone).orElse(DateTimeZone.getDefault());
        }
        User user = getUser(userId);
        if (user == null) {
            throw new IllegalArgumentException("User with id=" + userId + " not found!");
        }
        return Optional.ofNullable(user.getTimeZone()).orElse(DateTimeZone.getDefault());
    }

    /**
     * Пригласить пользователя по email
     *
     * @param fields поля создаваемого пользователя
     * @return id приглашенного пользователя
     */
    public static Integer inviteUser(Map<String, Object> fields) {
        // Writes status into the caller's map, so that same map carries INVITED afterwards.
        fields.put("status", UserStatus.INVITED);
        return createUser(fields);
    }

    /**
     * Создать пользователя по email
     *
     * @param fields поля создаваемого пользователя
     * @return id созданного пользователя
     */
    public static Integer createUser(Map<String, Object> fields) {
        // The email is lowercased before validation and the duplicate check, and that lowercased
        // form is what gets stored, so mixed-case and lower-case spellings of one address collide.
        String inpEmail = CommonUtils.toLowerCase(CastUtils.getStringValue(fields.get("email")));
        if (CommonUtils.isEmpty(inpEmail) || !ValidationUtils.validateEmailAddress(inpEmail)) {
            throw new LocalizedValidationException("UserUtils.incorrectEmailAddress");
        }
        Integer sameEmailCount = QueryUtils.select().from(EntityNameConstants.USER).where("email=:_email")
                .bind("_email", inpEmail).getCount();
        // A null count is treated as no existing user.
        if (sameEmailCount != null && sameEmailCount > 0) {
            throw new LocalizedValidationException("UserUtils.emailAlreadyRegistered");
        }
        EntityDTO newUser = new EntityDTO(EntityNameConstants.USER, fields);
        // loginName and email are always overwritten with the normalized email, whatever the
        // fields held; fullName defaults to it only when empty.
        newUser.set("loginName", inpEmail);
        newUser.set("email", inpEmail);
        newUser.setIfEmpty("fullName", inpEmail);
        newUser.doInsert();
        return newUser.getKeyValue();
    }

    /**
     * Проверка логина по регулярному выражению сложности логина из настройки loginComplexity
     *
     * @param loginName логин
     * @return true - логин прошел валидацию, false - не прошел
     */
    public static Boolean checkLoginName(String loginName) {
        String complexityRegex;
        // A null or empty login always fails; when no loginComplexity regex is configured, every
        // non-empty login passes.
        if (loginName == null || loginName.isEmpty()) {
            return false;
        }
        complexityRegex = SystemProperties.getLoginComplexityRegex();
        if (complexityRegex == null || complexityRegex.isEmpty()) {
            return true;
        }
        // matches() requires the whole login to fit the regex: with [a-z]{3,}, the login abc
        // passes but abc1 fails.
        Pattern checkPattern = Pattern.compile(complexityRegex);
        Matcher matcher = checkPattern.matcher(loginName);
        return matcher.matches();
    }

    /**
     * Проверка сложности пароля по регулярному выражению из настройки passwordComplexity
     *
     * @param password пароль
     * @return true - пароль прошел валидацию, false - не прошел
     */
    public static Boolean checkPasswordComplexity(String password) {
        return checkPasswordComplexity(password, SystemProperties.getPasswordComplexityRegex());
    }

    /**
     * Same rules as checkLoginName, but with the regex given by the caller: an empty password
     * fails and an empty regex accepts anything non-empty.
     */
    public static Boolean checkPasswordComplexity(String password, String complexityRegex) {
        if (password == null || password.isEmpty()) {
            return false;
        }
        if (complexityRegex == null || complexityRegex.isEmpty()) {
            return true;
        }
        Pattern checkPattern = Pattern.compile(complexityRegex);
        Matcher matcher = checkPattern.matcher(password);
        return matcher.matches();
    }

    public static void validateLoginName(String loginName) {
        if (!checkLoginName(loginName)) {
            // The configured loginComplexity message is used, with the fixed Russian text as the
            // fallback handed to CommonUtils.emptySub.
            throw new ValidationException(CommonUtils.emptySub(SystemProperties.getLoginComplexityMessage(), "Логин не прошел проверку сложности"));
        }
    }

    public static void validatePasswordComplexity(String password) {
        if (!checkPasswordComplexity(password)) {
            throw new ValidationException(CommonUtils.emptySub(SystemProperties.getPasswordComplexityMessage(), "Пароль не прошел проверку сложности"));
        }
    }

    public static void validatePasswordComplexity(String password, String complexityRegex, String message) {
        // Without a custom regex, the system-wide rule and its message apply, and the message
        // argument is ignored.
        if (complexityRegex == null || complexityRegex.isEmpty()) {
            validatePasswordComplexity(password);
            return;
        }
        if (!checkPasswordComplexity(password, complexityRegex)) {
            // Message fallback chain: the caller's message, then the configured passwordComplexity
            // message, then the fixed text.
            throw new ValidationException(CommonUtils.emptySub(CommonUtils.emptySub(message, SystemProperties.getPasswordComplexityMessage()), "Пароль не прошел проверку сложности"));
        }
    }

    public static void processRestorePasswordRequest(EntityDTO user) {
        SecurityUtils.processResotrePasswordRequest(user);
    }

    public static void createDefaultUserRoleRecords() {
        // Backfills USERROLE from each user's roleId column; since createUserRole skips existing
        // pairs, running it again adds no duplicates.
        List<EntityDTO> userList = QueryUtils.select().from(EntityNameConstants.USER).where("roleId is not null").getRecordList();
        userList.forEach(u -> createUserRole(u.getAsInteger("userId"), u.getAsInteger("roleId")));
    }

    public static void createUserRole(Integer userId, Integer roleId) {
        // An existing row for this user and role pair makes the call a no-op.
        if (QueryUtils.isExist("USERROLE", "userId=" + userId + " and roleId=" + roleId)) {
            return;
        }
        EntityDTO userRole = new EntityDTO("USERROLE");
        userRole.set("userId", userId);
        userRole.set("roleId", roleId);
        userRole.doInsert();
    }

    public static Boolean checkActiveUserRole(Integer userId, Integer roleId) {
        if (userId == null || roleId == null) {
            return false;
        }
        // A role counts as active when a matching row has no expiry date or one later than the
        // database's LOCALTIMESTAMP; null ids give false without a query.
        return QueryUtils.isExist("USERROLE", "userId=" + userId + " and roleId=" + roleId
                + " and (access_expired_date is null or access_expired_date>LOCALTIMESTAMP)");
    }

    public static Boolean setUnexpiredRole(EntityDTO user) {
        // Takes one unexpired USERROLE row of the user, copies its roleId onto the user and saves
        // it; with no such row, the user is left unchanged and false is returned.
        EntityDTO userRole = QueryUtils.select().from("USERROLE").where("userId=" + user.getId()
                + " and (access_expired_date is null or access_expired_date>LOCALTIMESTAMP)").getRecord();
        if (!CommonUtils.isEmpty(userRole)) {
            user.set("roleId", userRole.getAsInteger("roleId"));
            user.doUpdate();
            return true;
        }
        return false;
    }

    public static void createDaemonUser(String daemonShortName, Integer workspaceId) {
        // The DEAMONINFO record must exist. If a user whose loginName equals the daemon short name
        // is already present, the call does nothing; otherwise the new row is written with
        // DatabaseUtils.directInsert rather than doInsert.
        EntityDTO daemonInfo = QueryUtils.getRecordByShortName(EntityNameConstants.DEAMONINFO, daemonShortName);
        if (CommonUtils.isEmpty(daemonInfo)) {
            throw new ValidationException("Can't createDaemonUser: DaemonInfo with name=" + daemonShortName + " not found");
        }

        EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER).where("loginName=:_l_name")
                .bind("_l_name", daemonShortName).getRecord();

        if (!CommonUtils.isEmpty(userDTO)) {
            return;
        }

        userDTO = new EntityDTO(EntityNameConstants.USER);
        setDaemonUserFields(userDTO, daemonInfo, workspaceId);
        DatabaseUtils.directInsert(userDTO);
    }

    public static void renameDaemonUser(String oldLoginName, String newLoginName, Integer workspaceId) {
        // Looks up DEAMONINFO by the new name but the user by the old login. If no user has the
        // old login, a fresh daemon user is created. Otherwise its fields, login included, are
        // rewritten from the new record and saved with directUpdate.
        EntityDTO daemonInfo = QueryUtils.getRecordByShortName(EntityNameConstants.DEAMONINFO, newLoginName);
        if (CommonUtils.isEmpty(daemonInfo)) {
            throw new ValidationException("Can't createDaemonUser: DaemonInfo with name=" + newLoginName + " not found");
        }

        EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER).where("loginName=:_l_name")
                .bind("_l_name", oldLoginName).getRecord();

        if (CommonUtils.isEmpty(userDTO)) {
            createDaemonUser(newLoginName, workspaceId);
            return;
        }

        setDaemonUserFields(userDTO, daemonInfo, workspaceId);
        DatabaseUtils.directUpdate(userDTO);
    }

    private static void setDaemonUserFields(EntityDTO userDTO, EntityDTO daemonInfo, Integer workspaceId) {
        // Example: short name mailer and deamonName Mail give loginName mailer, shortName
        // system_daemon_user_mailer, email mailer@system and fullName Daemon User Mail.
        String loginName = daemonInfo.getShortName();
        userDTO.set("loginName", loginName);
        // status is stored as the enum's name, while usertype is set to the enum itself.
        userDTO.set("status", UserStatus.REGISTERED.getName());
        userDTO.set("fullName", SYSTEM_DAEMON_USER_FULL_NAME_PREFIX + daemonInfo.getAsString("deamonName"));
        userDTO.set(FieldNameConstants.SHORT_NAME, SYSTEM_DAEMON_USER_PREFIX + loginName);
        userDTO.set("email", loginName + "@" + "system");
        userDTO.set("localization", "en");
        userDTO.set("isManual", true);
        userDTO.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        userDTO.set("issystem", true);
        userDTO.set("usertype", UserType.DAEMON);
    }

    public static boolean isDaemonUser(EntityDTO userDTO) {
        String shortName = userDTO.getShortName();
        String email = userDTO.getAsString("email");
        UserType userType = UserType.fromString(userDTO.getAsString("usertype"));
        // Either test suffices, so a row that only follows the naming pattern counts even when its
        // usertype is empty or different.
        return ((shortName != null && email != null && email.endsWith("@system") && shortName.startsWith(SYSTEM_DAEMON_USER_PREFIX)) ||
                userType == UserType.DAEMON);
    }

    /**
     * Метод для получения id пользователя существующего в воркспейсе из workspacetable
     * в текущем воркскейсе таблицы пользователя
     */
    public static Integer getWorkspaceUserIdByUserId(Integer userId, Integer workspaceId) {
        // Returns the key of the user's workspace_user row in the given workspace. Null ids, a
        // workspace without a workspace_user description, no matching row, or any exception all
        // give null.
        if (workspaceId == null || userId == null) {
            return null;
        }

        try {
            Optional<EntityDescription> oEntityDescription = EntityDescriptionCache.getInstance()
                    .findEntityDescription(workspaceId, "workspace_user");
            if (!oEntityDescription.isPresent()) {
                return null;
            }
            EntityDescription entityDescription = oEntityDescription.get();
            String idFieldName = entityDescription.getKeyFieldName();
            // Only the key column is selected, under whatever name the entity description gives
            // it.
            EntityDTO workspaceUser = QueryUtils.select(Collections.singletonList(idFieldName))
                    .from(entityDescription)
                    .where("userId=:_u_id")
                    .bind("_u_id", userId)
                    .getRecord();

            if (workspaceUser == null) {
                return null;
            }

            return workspaceUser.getAsInteger(idFieldName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Метод для получения workspaceUserId из текущего воркспейса для текущего пользователя
     */
    public static Integer getCurrentUserWorkspaceId() {
        // Returns the current user's workspace_user key in the context workspace, not a workspace
        // id; null when either context value is missing.
        return getWorkspaceUserIdByUserId(ru.ip.server.utils.ContextUtils.getCurrentUserId(), ru.ip.server.utils.ContextUtils.getWorkspaceId());
    }

    /**
     * Метод для получения id пользователя существующего в воркспейсе из workspacetable
     * в воркспейсе указанным в таблице развертывания workspace пользователя
     */
    public static Integer getWorkspaceUserIdByUserId(Integer userId) {
        if (userId == null) {
            return null;
        }

        // For the current user, the context's workspace is used; for others, the workspaceId
        // stored on the user row, read without calculated or linked fields.
        if (CommonUtils.isSame(ru.ip.server.utils.ContextUtils.getCurrentUserId(), userId)) {
            return getCurrentUserWorkspaceId();
        }

        EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER)
                .whereId(userId)
                .skipCalculatedFields(true)
                .skipLinkedFields(true)
                .getRecord();
        if (userDTO == null) {
            return null;
        }
        return getWorkspaceUserIdByUserId(userId, userDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    }

    /**
     * Метод для получения userId по workspaceUserId из табоицы workspace_user
     */
    public static Integer getUserIdByWorkspaceUserId(Integer workspaceId, Integer workspaceUserId) {
        // Reverse of getWorkspaceUserIdByUserId: reads userId from the workspace_user row with the
        // given key; a missing table, a missing row or any exception gives null.
        try {
            Optional<EntityDescription> entityDescription = EntityDescriptionCache.getInstance().findEntityDescription(workspaceId, "workspace_user");
            if (!entityDescription.isPresent()) {
                return null;
            }
            EntityDTO workspaceUser = QueryUtils.select(Collections.singletonList("userId"))
                    .from(entityDescription.get())
                    .whereId(workspaceUserId)
                    .getRecord();

            if (workspaceUser == null) {
                return null;
            }

            return workspaceUser.getAsInteger("userId");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Метод для получения userId по userId или workspaceUserId в зависимости от tableName
     */
    public static Integer getUserIdByUserTableId(Integer workspaceId, String tableName, Integer userOrWsUserId) {
        // The table name is compared case-insensitively, and any other table is taken to hold
        // global users, so the id is returned as is. Example: WORKSPACE_USER with 7 yields the
        // userId stored in row 7, while user with 7 yields 7.
        if ("workspace_user".equalsIgnoreCase(tableName)) {
            return getUserIdByWorkspaceUserId(workspaceId, userOrWsUserId);
        }
        return userOrWsUserId;
    }

    public static Integer getRoleIdByShortName(String shortName) {
        // Null when no role has that short name.
        return Optional.ofNullable(QueryUtils.getRecordByShortName(EntityNameConstants.ROLE, shortName)).map(EntityDTO::getId).orElse(null);
    }

    public static Integer getRoleIdByUserRole(UserRole userRole) {
        return Optional.ofNullable(QueryUtils.getRecordByShortName(EntityNameConstants.ROLE, userRole.getName())).map(EntityDTO::getId).orElse(null);
    }

    public static String getRoleShortNameById(Integer roleId) {
        return CacheManager.getInstance().getRole(roleId).getShortName();
    }

    /**
     * Administrators also count as workspace owners; names are compared case-insensitively.
     */
    public static boolean isWorkspaceOwnerRoleId(Integer roleId) {
        String roleShortName = getRoleShortNameById(roleId);
        return UserRole.WORKSPACE_OWNER.getName().equalsIgnoreCase(roleShortName) ||
                UserRole.ADMINISTRATOR.getName().equalsIgnoreCase(roleShortName);
    }

    public static boolean isActiveUserStatus(UserStatus userStatus) {
        // Only REGISTERED and INVITED are active; null gives false.
        return UserStatus.REGISTERED.equals(userStatus) || UserStatus.INVITED.equals(userStatus);
    }
}
