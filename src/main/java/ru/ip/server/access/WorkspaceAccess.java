/*
 * Limits access to system metadata tables to records in the user's own workspace. Tables that are
 * not in SYSTEM_TABLE_NAMES always pass. Checks can be made against an explicit workspace or
 * against the current context's workspace. The validate method throws AccessException instead of
 * returning false, and allows one exception for USER-typed records when the server is not in
 * multi-tenant mode.
 */
package ru.ip.server.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class WorkspaceAccess {

    private WorkspaceAccess() {
    }

    public static final List<Integer> COMMON_WORKSPACE_IDS = Collections.unmodifiableList(Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, Constants.TEMPLATE_WORKSPACE_ID));
    /**
     * These entity type ids are checked against a record's own type in
     * isUserEntityTypeUpdateAllowed.
     */
    public static final List<Integer> SYSTEM_ENTITY_TYPE_IDS = Collections.unmodifiableList(Arrays.asList(EntityNameConstants.ENTITYTYPE, EntityNameConstants.ENTITYFIELD, EntityNameConstants.FIELDFORMAT, EntityNameConstants.DASHBOARDTYPE, EntityNameConstants.DISPLAY_ID));
    /**
     * These names pass through toSystemCase, as does the argument in isSystemTable, so the lookup
     * works as long as both spellings map to the same form.
     */
    public static final List<String> SYSTEM_TABLE_NAMES = Collections.unmodifiableList(Stream.of("ENTITYTYPE", "ENTITYFIELD", "FIELDFORMAT", "DashboardType", "Display", "DisplaySearchField").map(CommonUtils::toSystemCase).collect(Collectors.toList()));

    private static boolean isSystemTable(String tableName) {
        return SYSTEM_TABLE_NAMES.contains(CommonUtils.toSystemCase(tableName));
    }

    public static boolean checkBasicAccess(String tableName, Integer entityWorkspaceId, Integer userWorkspaceId) {
        // For a system table, the record's workspace must match the user's workspace, so true
        // comes only when isSame holds.
        if (isSystemTable(tableName)) return CommonUtils.isSame(userWorkspaceId, entityWorkspaceId);
        return true;
    }

    public static boolean checkCurrentUserBasicAccess(String tableName, Integer entityWorkspaceId) {
        return checkBasicAccess(tableName, entityWorkspaceId, ContextUtils.getWorkspaceId());
    }

    // metod, pered create i update zaproverit prava
    public static void validateCurrentUserBasicAccess(String tableName, List<EntityDTO> entityList) {
        if (!isSystemTable(tableName)) return; // exit from the method if the entity is not system

        // While the __is_workspace_deploying variable is true, the whole check is skipped, even
        // for system tables.
        if (ContextUtils.getBooleanEnvVar("__is_workspace_deploying", false)) return;

        Integer currentUserWorkspaceId = ContextUtils.getWorkspaceId();
        // For system tables, a missing current workspace is rejected before any record is
        // compared.
        if (currentUserWorkspaceId == null) throw new AccessException("Access denied: Unknown currentWorkspaceId");

        // Each record must either sit in the current workspace or pass the USER exception. The
        // first record that fails stops the loop with an exception.
        for (EntityDTO entityDTO : entityList) {
            if (CommonUtils.isSame(currentUserWorkspaceId, entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID))
                    || isUserEntityTypeUpdateAllowed(entityDTO)) continue;
            throw new AccessException("Access denied: You can't create/edit record " + entityDTO.getTag() + " currentWorkspaceId=" + currentUserWorkspaceId + ", entityWorkspaceId=" + entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
    }

    /**
     * True only when the record is itself of a system entity type and its entityTypeId field
     * equals USER while multi-tenant mode is off. For example, an entity-field record whose
     * entityTypeId is USER passes on a single-tenant server.
     */
    private static boolean isUserEntityTypeUpdateAllowed(EntityDTO entityDTO) {
        if (SYSTEM_ENTITY_TYPE_IDS.contains(entityDTO.getEntityTypeId())) {
            Integer entityTypeId = entityDTO.getAsInteger("entityTypeId");
            return EntityNameConstants.USER.equals(entityTypeId) && !SystemProperties.getInstance().isMultiTenantMode();
        }
        return false;
    }
}
