package ru.ip.server.security;

import java.time.LocalDateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.WorkspaceUserSystemLogic;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class UserSyncUtils {

	private static final Log log = Log.getLogger(UserSyncUtils.class.getName());

	private UserSyncUtils() {
	}

	
	 /**
	  * These fields are copied in both directions between USER and WORKSPACE_USER and compared by
	  * isChanged; adding one here syncs it both ways.
	  */
	 public static final String[] JOINT_FIELDS = new String[] { "roleId",
	 "loginName", "loginPass", "fullName", "email", "title", "orgUnit",
	 "authType", FieldNameConstants.SHORT_NAME, "startDate", "fired_date",
	 FieldNameConstants.IS_ACTIVE, "status", "emailStatus", "timeZone"};
	

	/**
	 * Поиск USER по полю KEY, в последствии все данные берем по shortName, что бы не полагаться на id
	 *
	 * @param shortName код пользователя
	 * @return {@code EntityDTO} пользователь
	 */
	public static EntityDTO getUser(String shortName) {
		if (shortName == null) {
			return null;
		}
		// A null short name returns null without a query.
		return QueryUtils.getRecordByShortName(EntityNameConstants.USER, shortName);
	}

	/**
	 * Поиск WORKSPACE_USER по полю KEY, в последствии все данные берем по shortName, что бы не полагаться на id
	 *
	 * @param workspaceId рабочее пространство
	 * @param shortName   короткое имя пользователя
	 * @return {@code EntityDTO} пользователь
	 */
	public static EntityDTO getWorkspaceUserByUserId(Integer workspaceId, String shortName) {
		if (shortName == null) {
			return null;
		}
		// Workspace users have a separate entity type in each workspace, so the lookup uses that
		// workspace's type.
		Integer workspaceUserEntityTypeId = getWorkspaceUserEntityTypeId(workspaceId);
		return QueryUtils.getRecordByShortName(workspaceUserEntityTypeId, shortName);
	}

	public static boolean isChanged(EntityDTO currentItemDTO, EntityDTO oldItemDTO) {
		for (String jointField : JOINT_FIELDS) {
			// Returns on the first differing field; both records must be non-null.
			if (!CommonUtils.isSame(currentItemDTO.get(jointField), oldItemDTO.get(jointField))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Создание USER по WORKSPACE_USER
	 *
	 * @param wsUser EntityDTO WORKSPACE_USER
	 * @return {@code Integer} идентификатор пользователя
	 */
	public static Integer createUserIfNotExistsByWorkspaceUser(EntityDTO wsUser) {
		// Only an explicit FALSE skips creation; a null result still creates the user.
		if (Boolean.FALSE.equals(WorkspaceUserSystemLogic.isActiveUser(wsUser))) {
			return null;
		}
		// Проверяем пользователя на уникальность, если все нормально создаем пользователя
		EntityDTO userDTO = getUser(wsUser.getShortName());
		// A new USER takes every field of the workspace user, plus a fresh confirmation code and
		// its creation time.
		if (userDTO == null || CommonUtils.isEmpty(userDTO)) {
			userDTO = new EntityDTO(EntityNameConstants.USER, wsUser.getFieldList());
			userDTO.set("confirmationCode", SecurityUtils.generateConfirmationCode());
			userDTO.set("confirmationCodeCreatedTime", LocalDateTime.now());
			userDTO.doInsert();
		}
		// For an existing user the id is returned as is; no fields are synced here.
		return userDTO.getId();
	}

	/**
	 * Получение идентификатора типа сущности пользователя рабочего пространства
	 *
	 * @param workspaceId рабочее пространство
	 * @return Integer идентификатор типа сущности пользователя рабочего пространства
	 */
	public static Integer getWorkspaceUserEntityTypeId(Integer workspaceId) {
		return CacheManager.getInstance().getEntityTypeId(workspaceId, "workspace_user");
	}

	/**
	 * Создает WORKSPACE_USER по USER
	 * Не синхронизируется при обновлении, просто создает WORKSPACE_USER, если ее нет
	 *
	 * @param user {@code EntityDTO} объект USER
	 */
	public static void createWorkspaceUserIfNotExistsByUser(EntityDTO user) {
		// У системного пользователя нет WORKSPACE_USER и не нужно ее создавать
		Integer workspaceId = user.getAsInteger(FieldNameConstants.WORKSPACE_ID);
		// Nothing is created without a workspace or for the system workspace.
		if (workspaceId == null || Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) {
			return;
		}
		try {
			Integer workspaceUserEntityTypeId = getWorkspaceUserEntityTypeId(workspaceId);
			EntityDTO wsUser = getWorkspaceUserByUserId(workspaceId, user.getShortName());
			// An existing workspace user is left unchanged; this method never updates.
			if (!CommonUtils.isEmpty(wsUser)) {
				return;
			}
			// Создаем workspace user

			wsUser = new EntityDTO(workspaceUserEntityTypeId);
			syncFields(user, wsUser);
			// Set after syncFields because userId is not a joint field; it links the new record
			// back to USER.
			wsUser.set("userId", user.getId());
			DatabaseUtils.directInsert(wsUser);

		} catch (Exception e) {
			// Failures are only logged, so the caller carries on without a workspace user.
			log.error("Failed create WORKSPACE_USER by user: " + ExceptionUtils.getCauseMessage(e));
		}
	}

	/**
	 * Синхронизация WORKSPACE_USER в USER, в том числе и авто создание
	 *
	 * @param wsUser {@code EntityDTO} объект WORKSPACE_USER
	 */
	public static void
		syncWorkspaceUserToUser(EntityDTO wsUser) {
		if (CommonUtils.isEmpty(wsUser)) {
			throw new IllegalArgumentException("wsUser can't be null");
		}
		EntityDTO user = getUser(wsUser.getShortName());
		if (CommonUtils.isEmpty(user)) {
			// A missing USER is created from the workspace user, unless that user is explicitly
			// inactive.
			createUserIfNotExistsByWorkspaceUser(wsUser);
			return;
		}
		// Writes only when at least one joint field actually changed.
		if (syncFields(wsUser, user)) {
			user.doUpdate();
		}
	}

	/**
	 * Синхронизация USER в WORKSPACE_USER
	 *
	 * @param user {@code EntityDTO} объект USER
	 */
	public static void syncUserToWorkspaceUser(EntityDTO user) {
		if (CommonUtils.isEmpty(user)) {
			throw new IllegalArgumentException("user can't be null");
		}
		try {
			Integer workspaceUserEntityTypeId = CacheManager.getInstance().getEntityTypeId(
					user.getAsInteger(FieldNameConstants.WORKSPACE_ID), "workspace_user");
			// проверяем на наличие связанного WORKSPACE_USER

			EntityDTO wsUser = QueryUtils.select().from(workspaceUserEntityTypeId)
					.whereShortName(user.getShortName()).getRecord();
			if (CommonUtils.isEmpty(wsUser)) {
				// Thrown and caught just below, so a missing workspace user ends up only as a
				// logged error.
				throw new IllegalArgumentException("wsUser can't be null");
			}
			if (syncFields(user, wsUser)) {
				wsUser.doUpdate();
			}
		} catch (Exception e) {
			log.error("Failed update related workspaceUser: " + ExceptionUtils.getCauseMessage(e), e);
		}

	}

	/**
	 * Синхронизация USER и WORKSPACE_USER
	 *
	 * @param fromEntity сущность с данным
	 * @param toEntity   сущность для обновления
	 * @return boolean true если есть изменения
	 */
	private static boolean syncFields(EntityDTO fromEntity, EntityDTO toEntity) {
		boolean isChanged = false;
		for (String jointField : JOINT_FIELDS) {
			// Copies each differing value as is, including null, so a null in the source clears
			// the target field.
			if (Boolean.FALSE.equals(CommonUtils.isSame(toEntity.get(jointField), fromEntity.get(jointField)))) {
				toEntity.set(jointField, fromEntity.get(jointField));
				isChanged = true;
			}
		}
		return isChanged;
	}

}
