/*
 * Runs the hooks around inserts, updates and deletes of USER records. Before a save it checks
 * license limits, configured unique fields, role and status transitions and the login name, and
 * stores a changed password in encrypted form. After a save it resets the access and named-license
 * caches when they are affected, invalidates sessions when a user is deactivated or the current
 * user's role changes, and creates, syncs or deletes the coupled workspace_user record. The public
 * static validators and setUserPassword take any user record and can be called outside these
 * hooks.
 */
package ru.ip.server.logic.system;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.Role;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.SessionManager;
import ru.ip.server.security.UserNamedLicenseService;
import ru.ip.server.security.UserStatus;
import ru.ip.server.security.UserSyncUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;
import ru.ip.server.utils.ValidationUtils;
import ru.ip.server.workspace.SAASUtils;

/**
 * The field-name constants are the keys read and written on the user EntityDTO throughout the
 * hooks.
 */
@SystemTableName(name = "USER")
public class UserSystemLogic implements SystemLogicInterface {

	public static final String USER_ID_FIELD = "userId";
	public static final String EMAIL_FIELD = "email";
	public static final String FULL_NAME_FIELD = "fullName";
	public static final String ROLE_ID_FIELD = "roleId";
	public static final String STATUS_FIELD = "status";
	public static final String EMAIL_STATUS_FIELD = "emailStatus";
	public static final String CONFIRMATION_CODE_FIELD = "confirmationCode";
	public static final String CONFIRMATION_CODE_CREATION_TIME_FIELD = "confirmationCodeCreatedTime";
	public static final String LOGIN_NAME_FIELD = "loginName";
	public static final String PASSWORD_FIELD = "loginPass";
	public static final String AUTH_TYPE_FIELD = "authType";
	public static final String PASSWORD_EXPIRATION_DATE_FIELD = "passwordExpirationDate";
	public static final String LAST_ACTIVITY_FIELD = "lastActivity";
	public static final String FAILED_LOGIN_ATTEMPTS_FIELD = "failedLoginAttempts";
	public static final String UNLOCK_TIME_FIELD = "unlockTime";
	public static final String LOGIN_PASS_RESET_COUNT_FIELD = "LOGINPASSRESETCOUNT";
	public static final String ACCESS_EXPIRED_DATE_FIELD = "access_expired_date";
	public static final String LOGOUT_TIME_FIELD = "logoutTime";
	public static final String IS_MANUAL_FIELD = "isManual";
	public static final String TIME_ZONE_FIELD = "timeZone";
	public static final String LOCALIZATION_FIELD = "localization";
	public static final String AVATAR_FILE_FIELD = "AVATAR_FILE";
	public static final String IS_SYSTEM_FIELD = "issystem";
	public static final String USER_TYPE_FIELD = "usertype";
	public static final String LOG_LEVEL_FIELD = "logLevel";
	public static final String IS_NAMED_LICENSE_FIELD = "isNamedLicense";

	/**
	 * The service is used only to reset the named-license cache after an insert, an update or a
	 * delete.
	 */
	private final UserNamedLicenseService userNamedLicenseService = new UserNamedLicenseService();

	@Override
	public void beforeInsert(EntityDTO userDTO) {
		// License limits are checked before uniqueness, defaulting or password handling, so a
		// record over the limit is rejected before anything else is touched.
		SAASUtils.validateSaasLicenseLimits(userDTO);

		uniqueUserFieldsValidation(userDTO);

		// Defaults are applied before the password step, because setUserPassword reads the status
		// to decide whether complexity rules apply.
		beforeSaveBase(userDTO);

		// An empty password is left as it is, so no expiry date, reset counter or confirmation
		// code is set on insert.
		if (!userDTO.isFieldEmpty(UserSystemLogic.PASSWORD_FIELD)) {
			setUserPassword(userDTO, userDTO.getAsString(UserSystemLogic.PASSWORD_FIELD));
		}
	}

	@Override
	public void afterInsert(EntityDTO userDTO) {
		UserSyncUtils.createWorkspaceUserIfNotExistsByUser(userDTO);
		// A missing named-license flag counts as false, so the cache is reset only for a user
		// explicitly marked as named-licensed.
		if(userDTO.getAsBooleanNullSub(IS_NAMED_LICENSE_FIELD, false)){
			userNamedLicenseService.resetNamedLicenseCache();
		}
	}

	@Override
	public void beforeUpdate(EntityDTO userDTO, EntityDTO oldRecord) {
		// Role and status transitions are checked against the stored record first. Either check
		// can throw ValidationException and abort the update before any field is changed.
		validateRoleChange(userDTO.getId(), userDTO, oldRecord);
		validateStatusChange(userDTO.getId(), userDTO, oldRecord);

		uniqueUserFieldsValidation(userDTO);

		beforeSaveBase(userDTO);

		// The stored value is already a hash. An incoming value equal to the old hash means the
		// password was not touched, while any other value is treated as a new plain password. For
		// example, an old value of h1 and an incoming h1 skips the step, but an incoming secret
		// gets validated and hashed.
		String crrPasswordHash = userDTO.getAsString(UserSystemLogic.PASSWORD_FIELD);
		String oldPasswordHash = oldRecord.getAsString(UserSystemLogic.PASSWORD_FIELD);

		if (Boolean.FALSE.equals(CommonUtils.isSame(crrPasswordHash, oldPasswordHash))) {
			setUserPassword(userDTO, crrPasswordHash);
		}

	}

	@Override
	public void afterUpdate(EntityDTO userDTO, EntityDTO oldRecord) {
		UserStatus newUserStatus = UserStatus.fromString(userDTO.getAsString(UserSystemLogic.STATUS_FIELD));
		UserStatus oldUserStatus = UserStatus.fromString(oldRecord.getAsString(UserSystemLogic.STATUS_FIELD));

		// True only on a transition into DEACTIVATED; saving a user who was already deactivated
		// does not count.
		boolean isDisabled = (newUserStatus != oldUserStatus)
				&& (newUserStatus == UserStatus.DEACTIVATED);
		boolean isRoleChanged = !CommonUtils.isSame(userDTO.getAsInteger(UserSystemLogic.ROLE_ID_FIELD),
				oldRecord.getAsInteger(UserSystemLogic.ROLE_ID_FIELD));
		boolean isCurrentUserChanged = CommonUtils.isSame(userDTO.getId(), ContextUtils.getCurrentUserId());

		if (isRoleChanged) {
			CacheUpdater.invalidateAccessCache();
		}

		// The named-license cache is reset on any status change, or when the named-license flag
		// flips, with null read as false.
		if((newUserStatus != oldUserStatus) || !(CommonUtils.isSame(
				userDTO.getAsBooleanNullSub(IS_NAMED_LICENSE_FIELD, false),
				oldRecord.getAsBooleanNullSub(IS_NAMED_LICENSE_FIELD, false)))){
			userNamedLicenseService.resetNamedLicenseCache();
		}

		// A role change for another user who stays active only invalidates the access cache. The
		// re-login message depends only on isRoleChanged, so a deactivation without a role change
		// drops the sessions silently.
		if (isDisabled || (isRoleChanged && isCurrentUserChanged)) {
			SessionManager.invalidateSessionByUserId(userDTO.getId());
			if (isRoleChanged) {
				ContextUtils.addMessage(
						"Роль была успешно изменена. Для продолжения работы необходимо выполнить повторный вход в систему.",
						MessageType.INFO);
			}
		}

		// The workspace_user record is rewritten only when UserSyncUtils reports a difference
		// between the two records.
		if (UserSyncUtils.isChanged(userDTO, oldRecord)) {
			UserSyncUtils.syncUserToWorkspaceUser(userDTO);
		}
	}

	@Override
	public void afterDelete(EntityDTO userDTO) {
		userNamedLicenseService.resetNamedLicenseCache();
		//При удалении пользователя нужно делать то же что и Деактивировать :)
		SessionManager.invalidateSessionByUserId(userDTO.getKeyValue());
		// Removes the workspace_user row whose userId equals the deleted user's key, if one is
		// found.
		deleteCoupledWorkspaceUserIfExists(userDTO);
	}

	/**
	 * setIfEmpty fills only empty fields, so values given explicitly are kept. The login name is
	 * validated only when it is present, the user is not a system user, and the status counts as
	 * active.
	 */
	private void beforeSaveBase(EntityDTO userDTO) {
		userDTO.setIfEmpty(UserSystemLogic.STATUS_FIELD, UserStatus.PREREGISTERED);
		userDTO.setIfEmpty(UserSystemLogic.IS_SYSTEM_FIELD, false);

		UserStatus userStatus = UserStatus.fromString(userDTO.getAsString(UserSystemLogic.STATUS_FIELD));

		if (!userDTO.isFieldEmpty(UserSystemLogic.LOGIN_NAME_FIELD)
				&& !userDTO.getAsBooleanNullSub(UserSystemLogic.IS_SYSTEM_FIELD, false)
				&& UserUtils.isActiveUserStatus(userStatus)) {
			UserUtils.validateLoginName(userDTO.getAsString(UserSystemLogic.LOGIN_NAME_FIELD));
		}

	}

	/**
	 * Does nothing when no unique account fields are configured. Otherwise the value of each
	 * configured field is checked in this table, passing the record's id, which is null for a
	 * record without one.
	 */
	private void uniqueUserFieldsValidation(EntityDTO userDTO) {
		final String[] accountUniqueFields = SystemProperties.getAccountUniqueFields();
		if (Objects.nonNull(accountUniqueFields)) {
			final String tableName = userDTO.getTableName();
			final Integer id = userDTO.getId();
			for (final String field : accountUniqueFields) {
				ValidationUtils.checkUniqueFieldValue(tableName, field, userDTO.getAsString(field),
						Objects.nonNull(id) ? id : null);
			}
		}
	}

	private void deleteCoupledWorkspaceUserIfExists(EntityDTO userDTO) {
		findCoupledWorkspaceUserIfExists(userDTO)
				.ifPresent(EntityDTO::doDelete);
	}

	/**
	 * Yields empty when the user's workspace has no workspace_user entity description. When the
	 * user's workspace differs from the session's workspace, the query runs under a system context
	 * of the user's workspace, and the session context is then rebuilt.
	 */
	private Optional<EntityDTO> findCoupledWorkspaceUserIfExists(EntityDTO userDTO) {
		Integer userWorkspaceId = userDTO.getWorkspaceId();
		return EntityDescriptionCache.getInstance().findEntityDescription(userWorkspaceId, "workspace_user")
				.map(description -> {
					Integer currentWorkspaceId = SessionContextHolder.getWorkspaceId();
					EntityDTO wsUser;
					if (Objects.nonNull(userWorkspaceId) && Objects.nonNull(currentWorkspaceId) && !currentWorkspaceId.equals(userWorkspaceId)) {
						// The token and environment variables are captured before switching,
						// because setSystemContext replaces the context they are read from.
						String token = SessionContextHolder.getContext().getToken();
						Map<String, Object> map = SessionContextHolder.getContext().getMap();
						SessionContextHolder.setSystemContext(userWorkspaceId);
						wsUser = QueryUtils.getRecord("workspace_user", USER_ID_FIELD + "=" + userDTO.getKeyValue());
						// Restores the workspace context, then the token, then re-adds each saved
						// environment variable to the restored context.
						SessionContextHolder.setSystemContext(currentWorkspaceId);
						SessionContextHolder.setContext(token);
						map.forEach((key, value) -> {
							SessionContextHolder.getContext().addEnvironmentVar(key, value);
						});
						return Optional.ofNullable(wsUser);
					} else {
						return Optional.ofNullable(QueryUtils.getRecord("workspace_user", USER_ID_FIELD + "=" + userDTO.getKeyValue()));
					}
				})
				.orElse(Optional.empty());
	}

	/**
	 * Only users whose status is one of the licensed states are checked, and a change from no role
	 * passes. An assigned workspace owner cannot leave the owner role. When the old and new roles
	 * differ in portal-only access, license limits are re-checked against the new record.
	 */
	public static void validateRoleChange(Integer userId, EntityDTO newEntity, EntityDTO oldEntity) {
		UserStatus userStatus = UserStatus.fromString(newEntity.getAsString(UserSystemLogic.STATUS_FIELD));
		if (!SAASUtils.getLicensedUserStates().contains(userStatus)) {
			return;
		}
		Integer newRoleId = newEntity.getAsInteger(UserSystemLogic.ROLE_ID_FIELD);
		Integer oldRoleId = oldEntity.getAsInteger(UserSystemLogic.ROLE_ID_FIELD);
		if (!CommonUtils.isSame(oldRoleId, newRoleId) && oldRoleId != null) {
			if (UserUtils.isWorkspaceOwnerRoleId(oldRoleId) && isAssignedWorkspaceOwner(userId)) {
				throw new ValidationException(
						"Роль пользователя не может быть изменена, т.к. пользователь является владельцем пространства.");
			}

			Role oldRole = CacheManager.getInstance().getRole(oldRoleId);
			Role newRole = CacheManager.getInstance().getRole(newRoleId);

			if (!CommonUtils.isSame(oldRole.isPortalAccessOnly(), newRole.isPortalAccessOnly())) {
				SAASUtils.validateSaasLicenseLimits(newEntity);
			}
		}
	}

	/**
	 * Nothing is checked when the status is unchanged or there was no role. Moving to a non-active
	 * status is refused for an assigned workspace owner. Moving from non-active to active
	 * re-checks the license limits.
	 */
	public static void validateStatusChange(Integer userId, EntityDTO newEntity, EntityDTO oldEntity) {

		UserStatus newUserStatus = UserStatus.fromString(newEntity.getAsString(UserSystemLogic.STATUS_FIELD));
		UserStatus oldUserStatus = UserStatus.fromString(oldEntity.getAsString(UserSystemLogic.STATUS_FIELD));

		Integer oldRoleId = oldEntity.getAsInteger(UserSystemLogic.ROLE_ID_FIELD);

		if (!newUserStatus.equals(oldUserStatus) && oldRoleId != null) {
			// The owner test uses the old role id, so a non-active status is refused only for a
			// user who held the owner role and manages a workspace.
			if (!UserUtils.isActiveUserStatus(newUserStatus) && UserUtils.isWorkspaceOwnerRoleId(oldRoleId) && isAssignedWorkspaceOwner(userId)) {
				throw new ValidationException("Роль пользователя не может быть изменена, т.к. пользователь является владельцем пространства.");
			}

			if (!UserUtils.isActiveUserStatus(oldUserStatus) && UserUtils.isActiveUserStatus(newUserStatus)) {
				SAASUtils.validateSaasLicenseLimits(newEntity);
			}

		}

	}

	/**
	 * True when any Workspace row has this user as its manager.
	 */
	public static boolean isAssignedWorkspaceOwner(Integer userId) {
		return QueryUtils.select().from("Workspace").where("manager=:_usr_id").bind("_usr_id", userId)
				.isExist();
	}

	/**
	 * Complexity is enforced with the role's rules only for active statuses; other statuses accept
	 * any password.
	 */
	public static void setUserPassword(EntityDTO user, String newPassword) {
		UserStatus userStatus = UserStatus.fromString(user.getAsString(UserSystemLogic.STATUS_FIELD));
		if (UserUtils.isActiveUserStatus(userStatus)) {
			Role role = CacheManager.getInstance().getRole(user.getAsInteger(UserSystemLogic.ROLE_ID_FIELD));
			UserUtils.validatePasswordComplexity(newPassword, role.getPasswordComplexity(), role.getWrongPasswordMessage());
		}

		// Sets the expiry PWD_LIFE_TIME months from now, clears the failed-attempt count and
		// unlock time, and stamps a new confirmation code with its creation time.
		user.set(UserSystemLogic.PASSWORD_FIELD, SecurityUtils.encryptPassword(newPassword));
		user.set(UserSystemLogic.PASSWORD_EXPIRATION_DATE_FIELD,
				DateTime.now().plusMonths(UserUtils.PWD_LIFE_TIME));
		user.set(UserSystemLogic.FAILED_LOGIN_ATTEMPTS_FIELD, 0);
		user.set(UserSystemLogic.UNLOCK_TIME_FIELD, null);
		// An empty counter is read as 0, so the first password set stores 1 and each later change
		// adds one.
		user.set(UserSystemLogic.LOGIN_PASS_RESET_COUNT_FIELD,
				CommonUtils
						.emptySub(user.getAsInteger(UserSystemLogic.LOGIN_PASS_RESET_COUNT_FIELD),
								0)
						+ 1);
		user.set(UserSystemLogic.CONFIRMATION_CODE_FIELD, SecurityUtils.generateConfirmationCode());
		user.set(UserSystemLogic.CONFIRMATION_CODE_CREATION_TIME_FIELD, LocalDateTime.now());
	}

}
