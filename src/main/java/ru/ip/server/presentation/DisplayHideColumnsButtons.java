/*
 * Reads a show/hide-columns button from an EntityDTO once, at construction: the field names it
 * toggles, its label and its order value. All three are kept in final fields.
 */
package ru.ip.server.presentation;

import java.util.List;

import ru.ip.server.entity.EntityDTO;

public class DisplayHideColumnsButtons {

    private final List<String> fields;
    private final String displayName;
    private final Integer buttonOrder;

    public DisplayHideColumnsButtons(EntityDTO entityDTO) {
        fields = entityDTO.getStringArray("fields");
        displayName = entityDTO.getAsString("displayName");
        buttonOrder = entityDTO.getAsInteger("buttonOrder");
    }

    public List<String> getFields() {
        return fields;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getButtonOrder() {
        return buttonOrder;
    }

}
