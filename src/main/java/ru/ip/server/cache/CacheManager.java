/*
 * Routes each lookup to the singleton cache that owns that kind of object, so callers need one
 * handle instead of many. Most methods pass their keys straight through. The IdOrName variants
 * first choose the id or the name path with isId, and several also turn a name into an id through
 * getEntityIdByShortName before an id-keyed cache is asked. Some lookups fill in the workspace or
 * user from SessionContextHolder, so their results depend on the current session.
 */
package ru.ip.server.cache;

import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.DisplayAccess;
import ru.ip.server.access.DisplayAccessEntry;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.access.EntityAccessEntry;
import ru.ip.server.access.EntityButtons;
import ru.ip.server.access.EntityFieldAccess;
import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarEventMapping;
import ru.ip.server.calendar.TimeZone;
import ru.ip.server.database.table.EntityConstraintDescription;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.logic.alert.Alert;
import ru.ip.server.logic.audit.HistorySettings;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.menu.MenuItem;
import ru.ip.server.logic.notification.EntityNotification;
import ru.ip.server.logic.notification.Notification;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.measureunit.MeasureUnit;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.report.news.NewsFeedDescription;
import ru.ip.server.rest.v2.response.classlibrary.ClassLibraryClassMetaResponse;
import ru.ip.server.security.MobileRole;
import ru.ip.server.security.Role;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.User;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.UserUtils;

/**
 * Single entry point to the caches: each method hands on to the cache that holds the object. An
 * "IdOrName" argument that holds a number (CastUtils.isNumberContent) is taken as an id, any other
 * value as a short name.
 */
public class CacheManager {

	/**
	 * Built eagerly when the class loads, so getInstance needs no locking; the class keeps no
	 * state of its own.
	 */
	private static final CacheManager instance = new CacheManager();

	private CacheManager() {
	}

	public static CacheManager getInstance() {
		return instance;
	}

	/**
	 * Every IdOrName method branches on this. With CastUtils.getIntegerValue used afterwards, a
	 * value such as 42 goes to the id-keyed get, while a value such as "task" goes to the name
	 * lookup.
	 */
	private static boolean isId(Object idOrName) {
		return CastUtils.isNumberContent(idOrName);
	}

	// Entity types and fields

	public EntityDescription getEntityDescription(Integer entityTypeId) {
		return EntityDescriptionCache.getInstance().get(entityTypeId);
	}

	public EntityDescription getEntityDescription(String tableName) {
		return EntityDescriptionCache.getInstance().get(tableName);
	}

	public EntityDescription getEntityDescription(Integer workspaceId, String tableName) {
		return EntityDescriptionCache.getInstance().get(workspaceId, tableName);
	}

	/**
	 * The name path calls the one-argument table-name lookup, which takes no workspace; use the
	 * overload with workspaceId when the name must be resolved in a given workspace.
	 */
	public EntityDescription getEntityDescriptionByIdOrName(Object entityTypeIdOrName) {
		return isId(entityTypeIdOrName)
				? getEntityDescription(CastUtils.getIntegerValue(entityTypeIdOrName))
				: getEntityDescription(CastUtils.getStringValue(entityTypeIdOrName));
	}

	public Integer getEntityTypeId(Integer workspaceId, String tableName) {
		return EntityTypeIdCache.getInstance().get(workspaceId, tableName);
	}

	/**
	 * The entity type may itself be given as an id or a name; it reaches EntityIdCache unchanged,
	 * as the AccessGroup and Button lookups below rely on.
	 */
	public Integer getEntityIdByShortName(Object entityTypeIdOrName, String shortName) {
		return EntityIdCache.getInstance().get(entityTypeIdOrName, shortName);
	}

	public EntityDTO getEntityField(Integer entityFieldId) {
		return EntityFieldCache.getInstance().get(entityFieldId);
	}

	public FieldFormat getFieldFormat(Integer fieldFormatId) {
		return FieldFormatCache.getInstance().get(fieldFormatId);
	}

	public FieldFormat getFieldFormat(String shortName) {
		return FieldFormatCache.getInstance().get(shortName);
	}

	public FieldFormat getFieldFormatByIdOrName(Object fieldFormatIdOrName) {
		return isId(fieldFormatIdOrName)
				? getFieldFormat(CastUtils.getIntegerValue(fieldFormatIdOrName))
				: getFieldFormat(CastUtils.getStringValue(fieldFormatIdOrName));
	}

	public EntityConstraintDescription getEntityConstraintDescription(Integer entityTypeId) {
		return EntityConstraintDescriptionCache.getInstance().get(entityTypeId);
	}

	public HistorySettings getHistorySettings(Integer entityTypeId) {
		return HistorySettingsCache.getInstance().get(entityTypeId);
	}

	public MeasureUnit getMeasureUnit(Integer measureUnitId) {
		return MeasureUnitCache.getInstance().get(measureUnitId);
	}

	// Displays and dashboards

	public DisplayDescription getDisplayDescription(Integer displayId) {
		return DisplayDescriptionCache.getInstance().get(displayId);
	}

	public DisplayDescription getDisplayDescription(String viewName) {
		return DisplayDescriptionCache.getInstance().get(viewName);
	}

	public DisplayDescription getDisplayDescription(Integer workspaceId, String viewName) {
		return DisplayDescriptionCache.getInstance().get(workspaceId, viewName);
	}

	public DisplayDescription getDisplayDescriptionByIdOrName(Object displayIdOrName) {
		return isId(displayIdOrName)
				? getDisplayDescription(CastUtils.getIntegerValue(displayIdOrName))
				: getDisplayDescription(CastUtils.getStringValue(displayIdOrName));
	}

	/**
	 * Keyed by the pair, so each view type of an entity type has its own default display id.
	 */
	public Integer getDefaultDisplayDescriptionId(Integer entityTypeId, ViewType viewType) {
		return DefaultDisplayDescriptionIdCache.getInstance().get(entityTypeId, viewType);
	}

	/**
	 * One settings entry for each display, user and favorites id triple.
	 */
	public DisplayUserSettings getDisplayUserSettings(Integer displayId, Integer userId, Integer favoritesId) {
		return DisplayUserSettingsCache.getInstance().get(displayId, userId, favoritesId);
	}

	/**
	 * Returns rule id lists grouped by string keys; each id can be loaded through getRule.
	 */
	public Map<String, List<Integer>> getDisplayRuleUI(Integer displayId) {
		return DisplayRuleUICache.getInstance().get(displayId);
	}

	/**
	 * Unlike the other IdOrName methods, the name path is bound to the current session's
	 * workspace, so the same dashboard name can resolve to different dashboards in different
	 * sessions.
	 */
	public DashboardDescription getDashboardDescriptionByIdOrName(Object dashboardIdOrName) {
		return isId(dashboardIdOrName)
				? DashboardDescriptionCache.getInstance().get(CastUtils.getIntegerValue(dashboardIdOrName))
				: DashboardDescriptionCache.getInstance().get(SessionContextHolder.getWorkspaceId(), CastUtils.getStringValue(dashboardIdOrName));
	}

	public NewsFeedDescription getNewsFeedDescription(Integer newsFeedId) {
		return NewsFeedDescriptionCache.getInstance().get(newsFeedId);
	}

	public Integer getUnreadNewsCount(Integer userId) {
		return UnreadNewsCache.getInstance().get(userId);
	}

	/**
	 * The id-or-name string goes to the cache unchanged; no isId check is made here.
	 */
	public CalendarDescription getCalendarDescription(String calendarIdOrName) {
		return CalendarDescriptionCache.getInstance().get(calendarIdOrName);
	}

	public CalendarEventMapping getCalendarEventMapping(Integer entityTypeId) {
		return CalendarEventMappingCache.getInstance().get(entityTypeId);
	}

	/**
	 * As with calendars, the string goes to the cache as is.
	 */
	public TimeZone getTimeZone(String timeZoneIdOrName) {
		return TimeZoneCache.getInstance().get(timeZoneIdOrName);
	}

	public MenuItem getMenuItem(Integer menuItemId) {
		return MenuItemCache.getInstance().get(menuItemId);
	}

	// Workspaces, users, roles and access

	public Workspace getWorkspace(Integer workspaceId) {
		return WorkspaceCache.getInstance().get(workspaceId);
	}

	/**
	 * The name is resolved to an id inside WorkspaceCache, so both overloads share one entry per
	 * workspace.
	 */
	public Workspace getWorkspace(String shortName) {
		return WorkspaceCache.getInstance().get(shortName);
	}

	/**
	 * Both paths use the same cache, through its id and name overloads.
	 */
	public List<ClassLibraryClassMetaResponse> getClassLibraryListOfClassesByWorkspaceIdOrName(Object workspaceIdOrName) {
		return isId(workspaceIdOrName)
				? ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().get(CastUtils.getIntegerValue(workspaceIdOrName))
				: ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().get(CastUtils.getStringValue(workspaceIdOrName));
	}

	/**
	 * Keyed by the workspace id and the daemon name together.
	 */
	public String getDaemonShortName(Integer workspaceId, String daemonName) {
		return DaemonShortNameCache.getInstance().get(workspaceId, daemonName);
	}

	public User getUser(Integer userId) {
		return UserCache.getInstance().get(userId);
	}

	/**
	 * Keyed by the workspace id and the id given for that workspace together.
	 */
	public Integer getUserIdByWorkspaceUserId(Integer workspaceId, Integer workspaceUserId) {
		return UserIdByWorkspaceUserIdCache.getInstance().get(workspaceId, workspaceUserId);
	}

	public Integer getWorkspaceUserIdByUserId(Integer userId) {
		// No cache holds this mapping; it is read through UserUtils.
		return UserUtils.getWorkspaceUserIdByUserId(userId);
	}

	/**
	 * Returns ids only; each group can be fetched with getAccessGroup.
	 */
	public List<Integer> getUserAccessGroupIds(Integer userId) {
		return UserAccessGroupIdsCache.getInstance().get(userId);
	}

	/**
	 * A name is first turned into an id through EntityIdCache with the access-group entity type,
	 * so AccessGroupCache is only ever asked by id.
	 */
	public AccessGroup getAccessGroup(Object accessGroupIdOrName) {
		return AccessGroupCache.getInstance().get(isId(accessGroupIdOrName)
				? CastUtils.getIntegerValue(accessGroupIdOrName)
				: getEntityIdByShortName(EntityNameConstants.ACCESSGROUP, CastUtils.getStringValue(accessGroupIdOrName)));
	}

	public Role getRole(Integer roleId) {
		return RoleCache.getInstance().get(roleId);
	}

	/**
	 * An id reuses getRole; a name goes to RoleCache's own String lookup rather than through
	 * getEntityIdByShortName.
	 */
	public Role getRoleByIdOrName(Object roleIdOrName) {
		return isId(roleIdOrName)
				? getRole(CastUtils.getIntegerValue(roleIdOrName))
				: RoleCache.getInstance().get(CastUtils.getStringValue(roleIdOrName));
	}

	public MobileRole getMobileRole(Integer mobileRoleId) {
		return MobileRoleCache.getInstance().get(mobileRoleId);
	}

	/**
	 * Access of the current session's user.
	 */
	public EntityAccess getEntityAccess(Integer entityTypeId) {
		// Cached per entity type and user pair, so two users get separate entries for the same
		// type.
		return EntityAccessCache.getInstance().get(entityTypeId, SessionContextHolder.getUserId());
	}

	public EntityAccess getEntityAccess(String tableName) {
		// Resolves the table name in the current session's workspace before the user-level lookup.
		return getEntityAccess(getEntityTypeId(SessionContextHolder.getWorkspaceId(), tableName));
	}

	public List<EntityAccessEntry> getEntityAccessEntryList(Integer entityTypeId) {
		// Takes no user, unlike getEntityAccess, which adds the session's user.
		return EntityAccessEntriesCache.getInstance().get(entityTypeId);
	}

	/**
	 * The workflow step id is part of the key, so one field can have separate access entries for
	 * different steps.
	 */
	public EntityFieldAccess getEntityFieldAccess(Integer entityFieldId, Integer workflowStepId) {
		return EntityFieldAccessCache.getInstance().get(entityFieldId, workflowStepId);
	}

	public DisplayAccess getDisplayAccess(Integer displayId, Integer userId) {
		// The user is given by the caller here, not taken from the session as in getEntityAccess.
		return DisplayAccessCache.getInstance().get(displayId, userId);
	}

	public List<DisplayAccessEntry> getDisplayAccessEntries(Integer displayId) {
		return DisplayAccessEntriesCache.getInstance().get(displayId);
	}

	// Rules, buttons, notifications and alerts

	public Rule getRule(Integer ruleId) {
		return RuleCache.getInstance().get(ruleId);
	}

	public Rule getRuleByIdOrName(Object ruleIdOrName) {
		return isId(ruleIdOrName)
				? getRule(CastUtils.getIntegerValue(ruleIdOrName))
				: RuleCache.getInstance().get(CastUtils.getStringValue(ruleIdOrName));
	}

	/**
	 * Returns rule ids rather than Rule objects; each can be looked up through getRule.
	 */
	public List<Integer> getEntityRule(Integer entityTypeId, Integer eventId) {
		return EntityRuleCache.getInstance().get(entityTypeId, eventId);
	}

	public Map<String, List<Integer>> getEntityRuleUI(Integer entityTypeId) {
		return EntityRuleUICache.getInstance().get(entityTypeId);
	}

	public Button getButton(Integer buttonId) {
		return ButtonCache.getInstance().get(buttonId);
	}

	public Button getButtonByIdOrName(Object buttonIdOrName) {
		// A name becomes an id through EntityIdCache with the button entity type, then goes
		// through getButton like any id.
		return isId(buttonIdOrName)
				? getButton(CastUtils.getIntegerValue(buttonIdOrName))
				: getButton(getEntityIdByShortName(EntityNameConstants.BUTTON, CastUtils.getStringValue(buttonIdOrName)));
	}

	public EntityButtons getEntityButton(Integer entityTypeId, DisplayType displayType) {
		return EntityButtonCache.getInstance().get(entityTypeId, displayType);
	}

	public Notification getNotification(Integer notificationId) {
		return NotificationCache.getInstance().get(notificationId);
	}

	/**
	 * The name path uses NotificationCache's own String lookup.
	 */
	public Notification getNotificationByIdOrName(Object notificationIdOrName) {
		return isId(notificationIdOrName)
				? getNotification(CastUtils.getIntegerValue(notificationIdOrName))
				: NotificationCache.getInstance().get(CastUtils.getStringValue(notificationIdOrName));
	}

	/**
	 * Keyed by all three ids, so each event and transition combination has its own list.
	 */
	public List<EntityNotification> getEntityNotification(Integer entityTypeId, Integer eventId, Integer transitionId) {
		return EntityNotificationCache.getInstance().get(entityTypeId, eventId, transitionId);
	}

	public Alert getAlertByIdOrName(Object alertIdOrName) {
		return isId(alertIdOrName)
				? AlertCache.getInstance().get(CastUtils.getIntegerValue(alertIdOrName))
				: AlertCache.getInstance().get(CastUtils.getStringValue(alertIdOrName));
	}

	// Workflows and wizards

	public Workflow getWorkflow(Integer workflowId) {
		return WorkflowCache.getInstance().get(workflowId);
	}

	/**
	 * The string is not taken only as a name: a string that isId accepts is loaded by id, any
	 * other by short name.
	 */
	public Workflow getWorkflow(String workflowIdOrName) {
		return getWorkflowByIdOrName(workflowIdOrName);
	}

	public Workflow getWorkflowByIdOrName(Object workflowIdOrName) {
		// WorkflowCache.get(String) resolves the short name to an id and then uses the id-keyed
		// entries, so both paths share one entry per workflow.
		return isId(workflowIdOrName)
				? getWorkflow(CastUtils.getIntegerValue(workflowIdOrName))
				: WorkflowCache.getInstance().get(CastUtils.getStringValue(workflowIdOrName));
	}

	public Transition getTransition(Integer transitionId) {
		return TransitionCache.getInstance().get(transitionId);
	}

	/**
	 * Keyed by the transition and the runAfterTransition flag, so each flag value has its own id
	 * list.
	 */
	public List<Integer> getTransitionRule(Integer transitionId, Boolean runAfterTransition) {
		return TransitionRuleCache.getInstance().get(transitionId, runAfterTransition);
	}

	public Wizard getWizardByIdOrName(Object wizardIdOrName) {
		// Both branches use WizardCache; the name branch uses its String overload.
		return isId(wizardIdOrName)
				? WizardCache.getInstance().get(CastUtils.getIntegerValue(wizardIdOrName))
				: WizardCache.getInstance().get(CastUtils.getStringValue(wizardIdOrName));
	}
}
