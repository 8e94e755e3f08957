/*
 * Builds permissions for a list view from a display description. Its create flags are combined
 * with the entity type's access rules, while update, delete and relate come from the description
 * alone. It also loads the toolbar and per-row button lists and the hierarchy field, then computes
 * the form-edit flag from the workspace.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.List;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayEnvironment;

public class ListAccessDTO extends AccessDTO {
    private Boolean canCreateModal;
    private Boolean canRelate;
    private String hierarchyField;
    private List<ButtonDTO> rowButtons;

    /**
     * The package-private no-argument constructor leaves every field null except canEditForms,
     * which stays false.
     */
    ListAccessDTO() {
    }

    public ListAccessDTO(DisplayDescription displayDescription) {
        final EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(displayDescription.getEntityTypeId());
        // The description can only narrow creation: true defers to EntityAccess, and false stays
        // false. For example, description true with access false gives false, and description
        // false gives false whatever the access.
        if (displayDescription.getCanCreate()) {
            this.canCreate = entityAccess.canCreate();
        } else {
            this.canCreate = displayDescription.getCanCreate();
        }
        if (displayDescription.getCanCreateModal()) {
            this.canCreateModal = entityAccess.canCreate();
        } else {
            this.canCreateModal = displayDescription.getCanCreateModal();
        }
        this.canUpdate = displayDescription.getCanUpdate();
        this.canDelete = displayDescription.getCanDelete();
        this.canRelate = displayDescription.getCanRelate();
        // Toolbar buttons depend on entity type and view type, row buttons on the entity type
        // only.
        this.buttons = DisplayEnvironment.getButtonList(displayDescription.getEntityTypeId(), displayDescription.getViewType());
        this.rowButtons = DisplayEnvironment.getRowButtonList(displayDescription.getEntityTypeId());
        this.hierarchyField = displayDescription.getHierarchyField();
        calculateCanEditFormsFlag(displayDescription.getWorkspaceId());
    }

    public Boolean getCanCreateModal() {
        return canCreateModal;
    }

    public Boolean getCanRelate() {
        return canRelate;
    }

    public String getHierarchyField() {
        return hierarchyField;
    }

    public List<ButtonDTO> getRowButtons() {
        return rowButtons;
    }
}
