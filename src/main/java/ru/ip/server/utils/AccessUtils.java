package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.access.WorkspaceAccess;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.EntityAccessMapSystemLogic;

/**
 * Workspace visibility of the current user and the access map rows of an entity type.
 */
public class AccessUtils {

    /**
     * The current workspace and the common (system and template) workspaces.
     */
    public static List<Integer> getAllowedWorkspaceIds() {
        List<Integer> workspaceIds = new ArrayList<>();
        workspaceIds.add(ContextUtils.getWorkspaceId());
        WorkspaceAccess.COMMON_WORKSPACE_IDS.stream()
                .filter(workspaceId -> !workspaceIds.contains(workspaceId))
                .forEach(workspaceIds::add);
        return workspaceIds;
    }

    /**
     * Writes an ENTITYACCESSMAP row that allows every operation on the entity type to the given
     * user or access group.
     */
    public static void grantFullAccess(Integer entityTypeId, AccessObjectType accessObjectType, Integer accessObjectId) {
        EntityDTO accessMap = new EntityDTO(EntityNameConstants.ENTITYACCESSMAP);
        accessMap.set(EntityAccessMapSystemLogic.ENTITY_TYPE_ID_FIELD, entityTypeId);
        accessMap.set(EntityAccessMapSystemLogic.ENTITY_NAME_FIELD, accessObjectType.getName());
        accessMap.set(EntityAccessMapSystemLogic.ENTITY_ID_FIELD, accessObjectId);
        accessMap.set(EntityAccessMapSystemLogic.CAN_SELECT_FIELD, true);
        accessMap.set(EntityAccessMapSystemLogic.CAN_CREATE_FIELD, true);
        accessMap.set(EntityAccessMapSystemLogic.CAN_UPDATE_FIELD, true);
        accessMap.set(EntityAccessMapSystemLogic.CAN_DELETE_FIELD, true);
        accessMap.set(EntityAccessMapSystemLogic.CAN_CANCEL_FIELD, true);
        accessMap.doInsert();
    }
}
