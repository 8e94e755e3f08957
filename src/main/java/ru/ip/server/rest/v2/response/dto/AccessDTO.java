/*
 * Base holder of permission flags and buttons sent to the client. Subclasses fill the
 * package-visible fields in their constructors, and only canEditForms starts with a value, false,
 * until calculateCanEditFormsFlag replaces it.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.List;

import ru.ip.server.access.EntityAccess;

public class AccessDTO {
    Boolean canCreate;
    Boolean canUpdate;
    Boolean canDelete;
    List<ButtonDTO> buttons;
    Boolean canEditForms = false;

    public AccessDTO() {
    }

    public Boolean getCanCreate() {
        return canCreate;
    }

    public Boolean getCanUpdate() {
        return canUpdate;
    }

    public Boolean getCanDelete() {
        return canDelete;
    }

    public List<ButtonDTO> getButtons() {
        return buttons;
    }

    public Boolean getCanEditForms() {
        return canEditForms;
    }

    /**
     * The list, single and dashboard subclasses call this at the end of their constructors.
     */
    public void calculateCanEditFormsFlag(Integer workspaceId) {
        this.canEditForms = EntityAccess.canEditFormAccess(workspaceId);
    }
}
