/*
 * Routes entity create, update and delete events to per-table cache updaters, and can clear the
 * server's singleton caches in bulk. For an event, the entity's table name is normalised with
 * CommonUtils.toSystemCase and looked up in a map built once by ReflectCacheUpdaterCollector. The
 * matching updater's onCreate, onUpdate or onDelete hook is then called, and the method reports
 * whether a hook ran. updateCacheByQuery sends each record from a query through updateCache.
 * invalidateAllCaches empties a fixed list of caches, then the compiled code and jar path caches
 * held by CodeExecutorUtils.
 */
package ru.ip.server.cache;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import ru.ip.server.Constants;
import ru.ip.server.cache.reflection.CacheUpdaterClass;
import ru.ip.server.cache.reflection.ReflectCacheUpdaterCollector;
import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.cache.wizard.WizardStepCache;
import ru.ip.server.cache.wizard.WizardTransitionCache;
import ru.ip.server.cache.wizard.WizardTransitionRuleCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorUtils;
import ru.ip.server.localization.LocalizedNamesCache;
import ru.ip.server.localization.WebStaticLocalizationCache;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;
import ru.ip.server.rest.v2.meta.cache.VersionedEntityMetadataCache;
import ru.ip.server.security.RoleModulesCache;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class CacheUpdater {

	private static final Log log = Log.getLogger(CacheUpdater.class.getName());
	/**
	 * Filled once when the class is initialised. execCacheCommand looks keys up by the
	 * toSystemCase form of the table name, so an updater stored under a key in any other form
	 * would never be found.
	 */
	private static final Map<String, CacheUpdaterClass> tableNameToCacheUpdaterMap = ReflectCacheUpdaterCollector.collectUpdaters();

	private CacheUpdater() {
	
	}

	/**
	 * Returns true only when the entity is non-null and not empty and its table has a registered
	 * updater; that updater's onCreate then receives the same entity. In every other case it
	 * returns false and calls nothing.
	 */
	public static Boolean addCache(EntityDTO entity) {
		return execCacheCommand(entity, (tableName) -> tableNameToCacheUpdaterMap.get(tableName).onCreate(entity));
	}

	/**
	 * Same checks as addCache; returns true when onUpdate ran.
	 */
	public static Boolean updateCache(EntityDTO entity) {
		return execCacheCommand(entity, tableName -> tableNameToCacheUpdaterMap.get(tableName).onUpdate(entity));
	}

	/**
	 * Same checks as addCache; returns true when onDelete ran.
	 */
	public static Boolean removeCache(EntityDTO entity) {
		return execCacheCommand(entity, tableName -> tableNameToCacheUpdaterMap.get(tableName).onDelete(entity));
	}

	// Runs the command only for non-empty entities whose table has a registered cache updater
	private static boolean execCacheCommand(EntityDTO entity, Consumer<String> command) {
		// The chain stops with false at the first failing check: a null entity, an entity that
		// CommonUtils.isEmpty does not report as non-empty, or a table with no updater.
		return Optional.ofNullable(entity)
				.filter(e -> Boolean.FALSE.equals(CommonUtils.isEmpty(e)))
				.map(e -> CommonUtils.toSystemCase(e.getTableName()))
				.filter(tableNameToCacheUpdaterMap::containsKey)
				.map(tableName -> {
					// An exception from the hook is not caught here; it leaves the method instead
					// of becoming false. updateCacheByQuery catches it for each record.
					command.accept(tableName);
					return true;
				})
				.orElse(false);
	}

	public static void updateCacheByQuery(Integer entityTypeId, String query) {
		// All matching records are loaded into one list before any cache work starts.
		List<EntityDTO> recordList = QueryUtils.select().from(entityTypeId).where(query).getRecordList();
		for (EntityDTO entityDTO : recordList) {
			// Each record is handled on its own, so one failing updater is logged and the loop
			// goes on with the rest; nothing is rethrown to the caller.
			try {
				updateCache(entityDTO);
			}
			catch (Exception e) {
				log.error("Failed update cache for " + entityDTO.getTag() + ": " + ExceptionUtils.getCauseMessage(e));
			}
		}
	}

	/**
	 * Acts only when CommonUtils.isSame treats the type id as "Workspace", and then drops recordId
	 * from WorkspaceCache. For any other type this method does nothing.
	 */
	public static void removeCache(Integer entityTypeId, Integer recordId ) {
		if (CommonUtils.isSame(entityTypeId, "Workspace")) {
			WorkspaceCache.getInstance().remove(recordId);
		}
	}

	/**
	 * The caches are emptied one after another, not in one step, so a concurrent reader can find
	 * some already empty and others still full. invalidateAccessCache runs in the middle of the
	 * list, so EntityButtonCache and EntityFieldAccessCache are emptied twice. A cache that is not
	 * named here keeps its entries.
	 */
	public static void invalidateAllCaches() {
		EntityDescriptionCache.getInstance().invalidateAll();
		FieldFormatCache.getInstance().invalidateAll();
		EntityTypeIdCache.getInstance().invalidateAll();
		EntityFieldCache.getInstance().invalidateAll();
		EntityConstraintDescriptionCache.getInstance().invalidateAll();
		DisplayDescriptionCache.getInstance().invalidateAll();
		DisplayDescriptionIdCache.getInstance().invalidateAll();

		DashboardDescriptionCache.getInstance().invalidateAll();
		DashboardDescriptionIdCache.getInstance().invalidateAll();
		DisplayUserSettingsCache.getInstance().invalidateAll();
		DisplayUserSubscriptionCache.getInstance().invalidateAll();
		DefaultDisplayDescriptionIdCache.getInstance().invalidateAll();
		NewsFeedDescriptionCache.getInstance().invalidateAll();
		APIv2MetadataCache.getInstance().invalidateAll();
		VersionedEntityMetadataCache.getInstance().invalidateAll();
		CalendarDescriptionCache.getInstance().invalidateAll();
		CalendarEventMappingCache.getInstance().invalidateAll();
		TimeZoneCache.getInstance().invalidateAll();
		ButtonCache.getInstance().invalidateAll();
		RuleCache.getInstance().invalidateAll();
		EntityRuleCache.getInstance().invalidateAll();
		EntityRuleUICache.getInstance().invalidateAll();
		DisplayRuleUICache.getInstance().invalidateAll();
		EntityButtonCache.getInstance().invalidateAll();
		EntityFieldAccessCache.getInstance().invalidateAll();
		HistorySettingsCache.getInstance().invalidateAll();
		EntityAlertCache.getInstance().invalidateAll();
		EntityIdCache.getInstance().invalidateAll();
		NotificationCache.getInstance().invalidateAll();
		EntityNotificationCache.getInstance().invalidateAll();
		AlertCache.getInstance().invalidateAll();
		ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().invalidateAll();
		DaemonShortNameCache.getInstance().invalidateAll();
		WorkflowCache.getInstance().invalidateAll();
		TransitionCache.getInstance().invalidateAll();
		TransitionRuleCache.getInstance().invalidateAll();
		WizardCache.getInstance().invalidateAll();
		WizardStepCache.getInstance().invalidateAll();
		WizardTransitionCache.getInstance().invalidateAll();
		WizardTransitionRuleCache.getInstance().invalidateAll();
		LocalizedNamesCache.getInstance().invalidateAll();
		WebStaticLocalizationCache.getInstance().invalidateAll();
		// Empties the access group, role, menu and per-user access caches listed in
		// invalidateAccessCache.
		invalidateAccessCache();
		MeasureUnitCache.getInstance().invalidateAll();
		WorkspaceKafkaSettingsCache.getInstance().invalidateAll();
		UserSessionVarsCache.getInstance().invalidateAll();
		UserMessageCache.getInstance().invalidateAll();

		// The compiled code cache and jar path cache are cleared last, after every description
		// cache.
		CodeExecutorUtils.invalidateCompiledCodeCache();
		CodeExecutorUtils.invalidateJarsPathCache();
	}

	/**
	 * Empties only the access-related caches: groups, entity and display access, roles, modules,
	 * menus and per-user group ids. It can also be called alone, outside invalidateAllCaches.
	 */
	public static void invalidateAccessCache() {
		AccessGroupCache.getInstance().invalidateAll();
		EntityAccessCache.getInstance().invalidateAll();
		EntityButtonCache.getInstance().invalidateAll();
		EntityFieldAccessCache.getInstance().invalidateAll();
		DisplayAccessEntriesCache.getInstance().invalidateAll();
		DisplayAccessCache.getInstance().invalidateAll();
		RoleCache.getInstance().invalidateAll();
		RoleModulesCache.getInstance().invalidateAll();
		MobileRoleCache.getInstance().invalidateAll();
		MenuItemCache.getInstance().invalidateAll();
		UserMenuCache.getInstance().invalidateAll();
		UserAccessGroupIdsCache.getInstance().invalidateAll();
	}
	/**
	 * Worked cases: for SYSTEM_WORKSPACE_ID, every workspace's class list is dropped and then only
	 * the system workspace's list is loaded again, while the others load on their next get. For
	 * any other id, only that workspace's entry is refreshed.
	 */
	public static void updateClassLibraryClasses(Integer workspaceId) {
		if (Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) {
			ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().invalidateAll();
		}
		// Guava's refresh loads a new value for the key, whether or not the key was present. Guava
		// logs a failure during refresh and does not throw it, so the call returns normally even
		// when loading fails.
		ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().refresh(workspaceId);
	}
}
