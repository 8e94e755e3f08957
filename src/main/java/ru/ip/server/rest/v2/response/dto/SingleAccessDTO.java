/*
 * Permissions for a single record view. Create comes from the entity type's access rules alone,
 * while update, delete and the button list depend on the concrete record. The buttons also depend
 * on the view type and the current user, and the form-edit flag comes from the workspace.
 */
package ru.ip.server.rest.v2.response.dto;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayEnvironment;
import ru.ip.server.utils.ContextUtils;

public class SingleAccessDTO extends AccessDTO {

    public SingleAccessDTO(DisplayDescription displayDescription, EntityDTO entityDTO) {
        final EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(displayDescription.getEntityTypeId());
        this.canCreate = entityAccess.canCreate();
        this.canUpdate = entityAccess.canUpdate(entityDTO);
        this.canDelete = entityAccess.canDelete(entityDTO);
        this.buttons = DisplayEnvironment.getButtonList(entityDTO, displayDescription.getViewType(), ContextUtils.getCurrentUserId());
        calculateCanEditFormsFlag(displayDescription.getWorkspaceId());
    }
}
