/*
 * Decides, for one entity type and one user, which access entries apply and what they allow. The
 * constructor checks the user's workspace against the entity type, reads the cached entries for
 * the type, keeps those whose group or user matches, and builds an SQL restriction from their
 * select conditions. The can* checks then walk the kept entries and grant on the first entry whose
 * flag, calculated group or user, and interpreted condition all pass. Static helpers check admin
 * and workspace-owner membership, fetch cached restriction queries and append workspace filters to
 * queries; a restriction of "0=1" matches no rows.
 */
package ru.ip.server.access;

import static ru.ip.server.utils.CommonUtils.isEmpty;
import static ru.ip.server.utils.CommonUtils.isSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.User;
import ru.ip.server.security.UserRole;
import ru.ip.server.utils.AccessUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.UserUtils;

public class EntityAccess {
	private static final Log log = Log.getLogger(EntityAccess.class);
	public static final String FAILED_PROCESS_MAP = "Ошибка при вычислении карты доступа id=%s";
	
	private final Integer entityTypeId;
	private final Integer userId;
	/**
	 * Entries that apply to this user, filled once in the constructor in cache order; every can*
	 * method stops at the first entry that grants.
	 */
	private final List<EntityAccessEntry> accessMapList = new ArrayList<>();
	/**
	 * SQL fragment built from the select entries: "1=1" means unrestricted and "0=1" means
	 * nothing; it is set once in the constructor.
	 */
	private String restrictionQuery;
	/**
	 * Role-level API permission for this table; when false, canCreate, canUpdate and canDelete
	 * deny before any entry is consulted.
	 */
	private final boolean apiAccess;
	
	public EntityAccess(Integer entityTypeId, Integer userId) {
		this.entityTypeId = entityTypeId;
		this.userId = userId;
		
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		User user = CacheManager.getInstance().getUser(userId);
		this.apiAccess = ModuleAccess.getRoleApiAccess(user.getRoleId(), entityDescription.getTableName());
		
		// Runs outside the try block, so an AccessException for a workspace mismatch reaches the
		// caller instead of producing a restricted instance.
		validateWorkspaceEntityAccess(entityDescription, user);

		// A failure here is only logged, so the instance may hold only some entries and
		// restrictionQuery falls back to "0=1".
		try {
			CacheManager.getInstance().getEntityAccessEntryList(this.entityTypeId)
				.forEach(this::registerEntityAccessMap);
			
			this.restrictionQuery = initRestrictionQuery();
		} catch (Exception e) {
			this.restrictionQuery = "0=1";
			log.error("Unable to initialize EntityAccess for entityTypeId=" + entityTypeId + " and userId=" + userId + ". Cause: "+ExceptionUtils.getCauseMessage(e), e);
		}
	}

	/**
	 * Keeps an entry if it targets a group that contains the user, targets this user, or has any
	 * other object type; calculated entries are decided later, per check. A failing entry is
	 * logged and skipped, so the remaining entries still register.
	 */
	private void registerEntityAccessMap(EntityAccessEntry accessEntry) {
		try {
			AccessObjectType entityAccessType = accessEntry.getAccessObjectType();
			
			if (entityAccessType == AccessObjectType.ACCESS_GROUP) {
				AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(CommonUtils.emptySub(accessEntry.getAccessEntitySn(), accessEntry.getAccessEntityId()));
				if (accessGroup.hasUser(userId)) {
					accessMapList.add(accessEntry);
				}
			} else if (entityAccessType == AccessObjectType.USER) {
				User user = UserUtils.getUser(userId);
				// Either a matching id or a matching short name is enough.
				if (user != null && (isSame(user.getUserId(), accessEntry.getAccessEntityId()) || isSame(user.getShortName(), accessEntry.getAccessEntitySn()))) {
					accessMapList.add(accessEntry);
				}
			} else {
				accessMapList.add(accessEntry);
			}
		} catch (Exception e) {
			log.warn(String.format(FAILED_PROCESS_MAP, accessEntry.getAccessMapId()), e);
		}
	}
	
	/**
	 * OR-joins the select conditions of entries that grant select. A blank condition counts as
	 * "1=1" and returns at once, so one unrestricted entry lifts all others, while conditions
	 * resolving to "0=1" are dropped. Example: conditions "a=1" and "b=2" give " (a=1 OR b=2)";
	 * with nothing left the result is "0=1".
	 */
	private String initRestrictionQuery() {
		List<String> restrictArray = new ArrayList<>();
		for (EntityAccessEntry accessEntry : accessMapList) {
			try {
				// With no condition and no record, only the flag and any calculated group or user
				// are checked here; a calculation that refers to the record is taken as passing.
				if (accessEntry.getCanSelect() && evaluateAccessCondition(accessEntry, accessEntry.getCanSelect(), null, null)) {
					String queryCondition = SQLUtils.normalizeBooleanQuery(JavaInterpreter.resolveQueryVars(CommonUtils.emptySub(accessEntry.getCanSelectCondition(), "1=1")));
					
					if ("1=1".equals(queryCondition)) {
						return "1=1";
					} else if (!"0=1".equals(queryCondition)) {
						restrictArray.add(queryCondition);
					} else {
						log.info("Query '"+queryCondition+"' excluded from restrictQuery");
					}
				} 
			} catch (Exception e) {
				// A failing entry only adds a warning to the context and is left out of the OR, so
				// the restriction gets narrower rather than wider.
				ContextUtils.addMessage(String.format(FAILED_PROCESS_MAP, accessEntry.getAccessMapId()), MessageType.WARNING);
				log.warn(String.format(FAILED_PROCESS_MAP, accessEntry.getAccessMapId()), e);
				e.printStackTrace();
			}
		}
		
		return !isEmpty(restrictArray) ? " (" + StringUtils.join(restrictArray, " OR ")+")" : "0=1"; //-- по умолчанию в запрос 0=1, т.е. ничего
	}
	
	public String getRestrictQuery() {
		return restrictionQuery;
	}
	
	/**
	 * Grants on the first entry whose create flag, calculated target and create condition pass; no
	 * record is passed, so conditions are evaluated against null.
	 */
	public Boolean canCreate() {
		if (!apiAccess) {
			return false;
		}
		
		for (EntityAccessEntry accessEntry : accessMapList) {
			if (evaluateAccessCondition(accessEntry, accessEntry.getCanCreate(), accessEntry.getCanCreateCondition(), null)) {
				return true;
			}
		}
		return false;
	}
	
	public Boolean canUpdate(EntityDTO entityDTO) {
		if (!apiAccess) {
			return false;
		}
		
		// сначала глобальный уровень для системных сущностей
		if (isSystemEntity(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID)) 
				&& !hasAdminAccess()) {
			return false;
		}
		
		// A record without an id is treated as new, so update permission is decided by canCreate.
		if (isEmpty(entityDTO.getId())) {
			return canCreate();
		}
		
		for (EntityAccessEntry accessEntry : accessMapList) {
			if (evaluateAccessCondition(accessEntry, accessEntry.getCanUpdate(), accessEntry.getCanUpdateCondition(), entityDTO))
				return true;
		}
		return false;
	}

	/**
	 * Unlike canUpdate, a record without an id is still checked against the delete entries.
	 */
	public Boolean canDelete(EntityDTO entityDTO) {
		if (!apiAccess) {
			return false;
		}
		
		// сначала глобальный уровень для системных сущностей
		if (isSystemEntity(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID)) 
				&& !hasAdminAccess()) {
			return false;
		}
		
		for (EntityAccessEntry accessEntry : accessMapList) {
			if (evaluateAccessCondition(accessEntry, accessEntry.getCanDelete(), accessEntry.getCanDeleteCondition(), entityDTO))
				return true;
		}
		return false;
	}
	
	/**
	 * Not gated by apiAccess or by the system-entity rule, unlike canUpdate and canDelete.
	 */
	public Boolean canCancel(EntityDTO entityDTO) {
		for (EntityAccessEntry accessEntry : accessMapList) {
			if (evaluateAccessCondition(accessEntry, accessEntry.getCanCancel(), accessEntry.getCanCancelCondition(), entityDTO))
				return true;
		}
		return false;
	}
	
	/**
	 * Checks only the select flag and the calculated target; canSelectCondition is not evaluated
	 * here and acts only as SQL through getRestrictQuery.
	 */
	public Boolean canSelect() {
		for (EntityAccessEntry accessEntry : accessMapList) {
			if (evaluateAccessCondition(accessEntry, accessEntry.getCanSelect(), null, null))
				return true;
		}
		return false;
	}

	public boolean hasApiAccess() {
		return apiAccess;
	}
	
	public Boolean isSystemEntity(Integer entityRecordWorkspaceId) {
		return isSystemEntity(entityRecordWorkspaceId, this.entityTypeId);
	}

	/**
	 * True only when the record lies in a common workspace and the entity type is listed as a
	 * system type; both sets come from WorkspaceAccess.
	 */
	public static Boolean isSystemEntity(Integer entityRecordWorkspaceId, Integer entityTypeId) {
		return WorkspaceAccess.COMMON_WORKSPACE_IDS.contains(entityRecordWorkspaceId)
				&& WorkspaceAccess.SYSTEM_ENTITY_TYPE_IDS.contains(entityTypeId);
	}
	
	public Boolean hasAdminAccess() {
		return hasAdminAccess(this.userId);
	}

	/**
	 * Membership in the administrators access group, regardless of workspace.
	 */
	public static Boolean hasAdminAccess(Integer userId) {
		AccessGroup adminAccessGroup = CacheManager.getInstance().getAccessGroup(AccessGroup.ADMINISTRATORS_GROUP_ID);
		return adminAccessGroup.hasUser(userId);
	}
	
	/**
	 * Admin rights count only inside the entity's workspace: differing workspace ids deny before
	 * the group is looked up.
	 */
	public static boolean hasAdminAccess(Integer userId, Integer usersWorkspaceId, Integer entityWorkspaceId) {
		if (!isSame(usersWorkspaceId, entityWorkspaceId)) {
			return false;
		}
		return hasAdminAccess(userId);
	}
	
	/**
	 * Requires matching workspaces, the workspace-owner role name (compared ignoring case) and
	 * membership in the WORKSPACE_OWNERS group; all three must hold.
	 */
	public static Boolean hasWorkspaceOwnerAccess(Integer userId, Integer userWorkspaceId, Integer entityWorkspaceId) {
		if (!isSame(userWorkspaceId, entityWorkspaceId)) {
			return false;
		}
		
		User user = CacheManager.getInstance().getUser(userId);
		if (!UserRole.WORKSPACE_OWNER.getName().equalsIgnoreCase(user.getRoleShortName())) {
			return false;
		}
		
		AccessGroup ownersAccessGroup = CacheManager.getInstance().getAccessGroup("WORKSPACE_OWNERS");
		return ownersAccessGroup.hasUser(userId);
	}
	
	/**
	 * Uses the current user and workspace from the request context.
	 */
	public static boolean canEditFormAccess(Integer workspaceId) {
		return hasAdminAccess(ContextUtils.getCurrentUserId(), ContextUtils.getWorkspaceId(), workspaceId)
				|| hasWorkspaceOwnerAccess(ContextUtils.getCurrentUserId(), ContextUtils.getWorkspaceId(), workspaceId);
	}
	
	/**
	 * Only calculated group and user entries are tested; other types pass. Without a record, a
	 * calculation that mentions "record." cannot be evaluated and is taken as passing; an
	 * evaluation error logs and denies this entry.
	 */
	private Boolean evaluateCalculatedAccessObjectType(EntityAccessEntry accessEntry, EntityDTO entityDTO) {
		if (Arrays.asList(AccessObjectType.CALCULATED_ACCESS_GROUP, AccessObjectType.CALCULATED_USER).contains(accessEntry.getAccessObjectType())) {
			String accessCalculation = CommonUtils.emptySub(accessEntry.getAccessCalculation(), "true");
			try {
				if (!CommonUtils.isEmpty(entityDTO) || !accessCalculation.contains("record.")) {
					return evaluateAccessCalculatedCondition(accessEntry, entityDTO);
				} else {
					return true;
				}
			} catch (Exception e) {
				log.error("AccessMapId: " + accessEntry.getAccessMapId() + " Unable to evaluate accessCalculation:\n" + accessCalculation + "\nCause: " + ExceptionUtils.getCauseMessage(e), e);
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Denies when the base flag is false. Otherwise the calculated target must match and, if a
	 * condition is given, the interpreter must return true for it against the record; an
	 * interpreter exception is logged and counts as a denial.
	 */
	private Boolean evaluateAccessCondition(EntityAccessEntry accessEntry, Boolean baseFlag, String accessCondition, EntityDTO entityDTO) {
		if (!baseFlag) {
			return false;
		}

		if (evaluateCalculatedAccessObjectType(accessEntry, entityDTO)) {
			if (isEmpty(accessCondition)) {
				return true;
			}
			
			try {
				Boolean evaluationResult = JavaInterpreter.evalCondition(accessCondition, entityDTO, null);
				if (evaluationResult) {
					return true;
				}
			} catch (Exception e) {
				log.warn("Unable to evaluate expression: " + accessCondition + "\naccessMap: " + accessEntry, e);
			}
		}
		
		return false;
	}

	/**
	 * For a calculated group, the group id comes from the entry's code or field, and the user must
	 * belong to that group; for a calculated user, the computed id must equal this user. A null id
	 * denies, and other types pass.
	 */
	private Boolean evaluateAccessCalculatedCondition(EntityAccessEntry accessEntry, EntityDTO entityDTO) {
		if (accessEntry.getAccessObjectType() == AccessObjectType.CALCULATED_ACCESS_GROUP) {
			Integer calculatedAccessGroupId = evaluateAccessGroupId(accessEntry, entityDTO);
			if (!isEmpty(calculatedAccessGroupId)) {
				AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(calculatedAccessGroupId);
				return accessGroup.hasUser(this.userId);
			} else {
				log.info("Skip EntityAccessMap #" + accessEntry.getAccessMapId() + ", CALCULATED_ACCESS_GROUP accessObjectId is null");
				return false;
			}
		} else if (accessEntry.getAccessObjectType() == AccessObjectType.CALCULATED_USER) {
			Integer calculatedUserId = evaluateAccessUserId(accessEntry, entityDTO);
			if (!isEmpty(calculatedUserId)) {
				return isSame(this.userId, calculatedUserId);
			} else {
				log.info("Skip EntityAccessMap #" + accessEntry.getAccessMapId() + ", CALCULATED_USER accessObjectId is null");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Chooses code or field evaluation by calculation type; any other type yields null, which the
	 * caller treats as a denial.
	 */
	private Integer evaluateAccessUserId(EntityAccessEntry accessEntry, EntityDTO entityDTO) {
		if (AccessCalculationType.CODE.equals(accessEntry.getCalculationType())) {
			return AccessCalculationUtils.evaluateCalculatedUser(accessEntry.getAccessCalculation(), entityDTO, accessEntry.getAccessSettingsInfo());
		} else if (AccessCalculationType.FIELD.equals(accessEntry.getCalculationType())) {
			return AccessCalculationUtils.evaluateFieldNameBasedUser(accessEntry.getFieldName(), accessEntry.getFieldNameReferenceTableName(), entityDTO, accessEntry.getAccessSettingsInfo());
		} else {
			return null;
		}
	}

	/**
	 * Same dispatch as evaluateAccessUserId, but the field variant gets no reference table name.
	 */
	private Integer evaluateAccessGroupId(EntityAccessEntry accessEntry, EntityDTO entityDTO) {
		if (AccessCalculationType.CODE.equals(accessEntry.getCalculationType())) {
			return AccessCalculationUtils.evaluateCalculatedAccessGroup(accessEntry.getAccessCalculation(), entityDTO, accessEntry.getAccessSettingsInfo());
		} else if (AccessCalculationType.FIELD.equals(accessEntry.getCalculationType())) {
			return AccessCalculationUtils.evaluateFieldNameBasedAccessGroup(accessEntry.getFieldName(), entityDTO, accessEntry.getAccessSettingsInfo());
		} else {
			return null;
		}
	}
	
	@Override
	public String toString() {
		return "EntityAccess [entityTypeId=" + entityTypeId + ", userId=" + userId + ", accessMapList=" + accessMapList + "]";
	}
	
	public Integer getEntityTypeId() {
		return entityTypeId;
	}
	
	public Integer getUserId() {
		return userId;
	}

	/**
	 * The null-user check comes first, and low-id users return before the entity type is checked,
	 * so they pass even when the type is unknown. Entity types in the system workspace are open to
	 * users of every workspace.
	 */
	public static void validateWorkspaceEntityAccess(EntityDescription eDescription, User user) {
		if (user == null) {
			throw new IllegalArgumentException("Unknown User.");
		}
		if (user.getUserId() < 10) { //-- пользователи с id < 10 не проверяются
			return;
		}
		if (eDescription == null) {
			throw new IllegalArgumentException("Unknown EntityType.");
		}
		if (!isSame(user.getWorkspaceId(), eDescription.getWorkspaceId()) 
				&& !isSame(eDescription.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID)) {
			log.error("Access to EntityType: "+eDescription.getSignature()+" denied for user: "+user.getSignature()+" (user.workspaceId="+user.getWorkspaceId()+", entity.workspaceId="+eDescription.getWorkspaceId()+")");
			throw new AccessException("Access Denied.");
		}
		
	}
	
	/**
	 * Uses the cached instance for the type; if none is cached, returns "0=1" so the query matches
	 * no rows.
	 */
	public static String getRestrictQuery(Integer entityTypeId) {
		EntityAccess eAccess = CacheManager.getInstance().getEntityAccess(entityTypeId);
		if (eAccess != null) {
			return eAccess.getRestrictQuery();
		}
		
		return "0=1";
	}

	/**
	 * Same as the id overload, but looks the cached instance up by table name.
	 */
	public static String getRestrictQuery(String tableName) {
		EntityAccess eAccess = CacheManager.getInstance().getEntityAccess(tableName);
		if (eAccess != null) {
			return eAccess.getRestrictQuery();
		}
		return "0=1";
	}
	
	/**
	 * Restricts to the current context workspace.
	 */
	public static String appendCurrentWorkspaceQuery(EntityDescription eDescription, String query) {
		return appendWorkspaceQuery(eDescription, query, Collections.singletonList(ContextUtils.getWorkspaceId()));
	}
	
	/**
	 * Restricts to the workspace ids returned by AccessUtils.getAllowedWorkspaceIds.
	 */
	public static String appendAllowedWorkspaceQuery(EntityDescription eDescription, String query) {
		return appendWorkspaceQuery(eDescription, query, AccessUtils.getAllowedWorkspaceIds());
	}
	
	public static String appendWorkspaceQuery(EntityDescription eDescription, String query, Integer workspaceId) {
		return appendWorkspaceQuery(eDescription, query, Collections.singletonList(workspaceId));
	}
	
	/**
	 * Adds an IN filter on the workspace id field through SQLUtils only when the entity has that
	 * field; otherwise returns the query unchanged.
	 */
	public static String appendWorkspaceQuery(EntityDescription eDescription, String query, Collection<Integer> workspaceIds) {
		if (eDescription.hasField(FieldNameConstants.WORKSPACE_ID)) {
			return SQLUtils.appendQuery(query, SQLUtils.in(FieldNameConstants.WORKSPACE_ID, workspaceIds, Integer.class));
		}
		return query;
	}

	/**
	 * Throws AccessException naming the table when the cached restriction is "0=1" (compared
	 * ignoring case). Otherwise returns the restriction, for example "1=1" or " (a=1 OR b=2)".
	 */
	public static String getRestrictionQueryOrThrowException(EntityDescription entityDescription) {
		EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
		String accessRestrictionQuery = entityAccess.getRestrictQuery();
		if ("0=1".equalsIgnoreCase(accessRestrictionQuery)) {
			throw new AccessException("У вас нет прав на доступ к записям в таблице '"+entityDescription.getDisplayName()+"'");
		} else {
			return accessRestrictionQuery;
		}
	}
	
}
