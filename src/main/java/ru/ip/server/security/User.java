/*
 * Wraps a USER record as a typed view: each getter reads one named field of the underlying
 * EntityDTO and converts it to a time zone, enum or boolean where needed. Role, navigation menu
 * and access group data are not stored on the record. They are looked up through the CacheManager
 * singleton by role or user id. Static factories build a synthetic system user with the
 * administrator role and load a user by login name. A user that UserUtils marks as a daemon, and
 * that runs on a daemon thread, resolves to the administrator role in getRole.
 */
package ru.ip.server.security;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTimeZone;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

/**
 * Пользователь системы.
 */

public class User extends EntityDTO {

	/**
	 * Used as both the login and the full name of the synthetic user built by getSystemUser.
	 */
	public static final String SYSTEM_USER_NAME = "system";

	private static final Log log = Log.getLogger(User.class.getName());

	/**
	 * Empty record used only by getSystemUser, which fills in the fields it needs itself.
	 */
	private User() {
	}

	public User(Integer userId) {
		// Loads the USER row by id without linked or calculated fields and passes it to the
		// EntityDTO constructor. That constructor dereferences the record, so the id must match a
		// row the query returns.
		this(QueryUtils.select().from(EntityNameConstants.USER).whereId(userId).skipLinkedFields(true)
				.skipCalculatedFields(true).getRecord());
	}

	/**
	 * Если userDTO - EntityDTO
	 * 
	 * @param userDTO запись пользователя из БД
	 */
	public User(EntityDTO userDTO) {
		// Copies the entity type id and field list from the loaded record, so every getter below
		// reads the fields the query returned.
		super(userDTO.getEntityTypeId(), userDTO.getFieldList());
	}

	public Integer getUserId() {
		return getId();
	}

	public String getLoginName() {
		return getAsString("loginName");
	}

	public String getFullName() {
		return getAsString("fullName");
	}

	public String getEmail() {
		return getAsString("email");
	}

	public Integer getAvatarId() {
		return getAsInteger("AVATAR_FILE");
	}

	public Integer getRoleId() {
		return getAsInteger("roleId");
	}

	public String getSignature() {
		// Example: login "ivan" with id 42 gives "ivan (42)"; a null login is concatenated as
		// "null (42)".
		return getLoginName() + " (" + getId() + ")";
	}

	public Integer getNavMenuId() {
		// Reads the menu from the role cached under the stored roleId.
		return CacheManager.getInstance().getRole(getRoleId()).getNavMenuId();
	}

	@Override
	public Integer getWorkspaceId() {
		return getAsInteger(FieldNameConstants.WORKSPACE_ID);
	}

	public String getPasswordHash() {
		return getAsString("loginPass");
	}

	public DateTimeZone getTimeZone() {
		// A null zone name falls back to the JVM's default Joda zone. A name Joda does not
		// recognise makes DateTimeZone.forID throw IllegalArgumentException.
		return Optional.ofNullable(getTimeZoneName()).map(DateTimeZone::forID).orElse(DateTimeZone.getDefault());
	}

	public String getTimeZoneName() {
		return getAsString("timeZone");
	}

	public String getLocalization() {
		return getAsString("localization");
	}

	public Timestamp getPasswordExpirationDate() {
		return getAsTimestamp("passwordExpirationDate");
	}

	public Timestamp getLastActivity() {
		return getAsTimestamp("lastActivity");
	}

	public Integer getPasswordResetCount() {
		return getAsInteger("LOGINPASSRESETCOUNT");
	}

	public Timestamp getUnlockTime() {
		return getAsTimestamp("unlockTime");
	}

	public Integer getFailedLoginAttempts() {
		return getAsInteger("failedLoginAttempts");
	}

	public AuthenticationType getAuthenticationType() {
		return AuthenticationType.fromString(getAsString("authType"));
	}

	public UserType getUserType() {
		// UserType.fromString maps null or empty text to USER and throws IllegalArgumentException
		// on any other unknown text.
		return UserType.fromString(getAsString("usertype"));
	}

	public boolean isNamedLicense() {
		return getAsBooleanNullSub("isNamedLicense", false);
	}

	public Timestamp getAccessExpirationDate() {
		return getAsTimestamp("access_expired_date");
	}

	public Time getLogoutTime() {
		return getAsTime("logoutTime");
	}

	public Log.LogLevel getLogLevel() {
		return Log.LogLevel.fromString(getAsString("logLevel"));
	}

	/**
	 * Проверяет, включён ли текущий пользователь в заданную группу.
	 * 
	 * @param accessGroupIdOrName Идентификатор группы, либо её краткое имя
	 * @return <code>true</code> если пользователь входит в данную группу
	 */
	public Boolean isInAccessGroup(final Object accessGroupIdOrName) {
		// A null id or name is answered with false without touching the cache.
		if (accessGroupIdOrName == null)
			return false;
		try {
			// Any exception from the cache lookup or the membership check is logged and reported
			// as false instead of being propagated.
			AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupIdOrName);
			return accessGroup.hasUser(getId());
		} catch (Exception e) {
			log.error(String.format("isInAccessGroup: Failed to check membership of user %s in access group %s: %s",
					getLoginName(), accessGroupIdOrName, ExceptionUtils.getCauseMessage(e)), e);
			return false;
		}
	}

	public UserStatus getUserStatus() {
		// UserStatus.fromString returns null for a null status but throws IllegalArgumentException
		// for text that matches no constant.
		return UserStatus.fromString(getAsString("status"));
	}

	public EmailStatus getEmailStatus() {
		return EmailStatus.fromString(getAsString("emailStatus"));
	}

	public boolean isWorkspaceOwnerRole() {
		// The null check keeps a missing role id from reaching UserUtils.
		if (getRoleId() == null)
			return false;
		return UserUtils.isWorkspaceOwnerRoleId(getRoleId());
	}

	/**
	 * @param workspaceId Привязка к области видимости
	 * @return Системный пользователь
	 */
	public static User getSystemUser(final Integer workspaceId) {
		// No row is loaded, so only the fields set below are populated. The role id is the
		// ADMINISTRATOR role, resolved from the cache on each call.
		User user = new User();
		user.set("userId", Constants.SYSTEM_USER_ID);
		user.set("loginName", SYSTEM_USER_NAME);
		user.set("fullName", SYSTEM_USER_NAME);
		user.set("roleId", CacheManager.getInstance().getRoleByIdOrName(UserRole.ADMINISTRATOR.getName()).getRoleId());
		user.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
		return user;
	}

	public static User getDaemonUser(final String userName) {
		// Matches loginName exactly through a bound parameter; a null record yields null rather
		// than a User.
		EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER).where("loginName=:_l_name")
				.bind("_l_name", userName).getRecord();
		return Optional.ofNullable(userDTO).map(User::new).orElse(null);
	}

	@Override
	public String
		toString() {
		return "User [userId=" + getId() + ", loginName=" + getLoginName() + ", fullName=" + getFullName() + ", roleId="
				+ getRoleId() + "]";
	}

	public List<Integer> getUserGroups() {
		try {
			// A failure in the cache lookup is logged and answered with an empty list instead of
			// an exception.
			return CacheManager.getInstance().getUserAccessGroupIds(getId());
		} catch (Exception e) {
			ExceptionUtils.getCauseMessage(e);
			log.error("isInAccessGroup ошибка при проверке вхождения пользователя " + getLoginName()
					+ ExceptionUtils.getCauseMessage(e));
			return new ArrayList<>();
		}
	}

	public String getRoleShortName() {
		try {
			// Goes through getRole, so a daemon user reports the administrator role's short name;
			// any exception is logged and gives null.
			return getRole().getShortName();
		} catch (Exception e) {
			ExceptionUtils.getCauseMessage(e);
			log.error("Ошибка при проверке роли пользователя " + getLoginName() + ExceptionUtils.getCauseMessage(e), e);
			return null;
		}
	}

	public boolean isDaemonUser() {
		// Both conditions must hold, so the same user is not treated as a daemon while the current
		// thread is not a daemon thread.
		return Thread.currentThread().isDaemon() && UserUtils.isDaemonUser(this);
	}

	private Role getRole() {
		// A daemon user gets the ADMINISTRATOR role regardless of its stored roleId.
		if (isDaemonUser()) {
			return CacheManager.getInstance().getRoleByIdOrName(UserRole.ADMINISTRATOR.getName());
		}
		return CacheManager.getInstance().getRole(getRoleId());
	}
}
