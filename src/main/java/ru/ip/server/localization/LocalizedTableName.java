/*
 * Enum of localization table identifiers, each holding a name passed through
 * CommonUtils.toSystemCase when the constant is built. fromString maps a text back to its constant
 * by a case-insensitive match on that stored name.
 */
package ru.ip.server.localization;

import ru.ip.server.utils.CommonUtils;

public enum LocalizedTableName {
	BUTTON("button"),
	ENTITY_TYPE("ENTITYTYPE"),
	ENTITY_FIELD("ENTITYFIELD"),
	ENTITY_FIELD_TOOLTIP("ENTITYFIELD_tooltip"),
	SEARCH_FIELD("DisplaySearchField"),
	DASHBOARD_FIELD("DASHBOARDFIELD"),
	MENU("MENU"),
	FIELD_FORMAT("FIELDFORMAT"),
	WEB_STATIC("_web_client"),
	SYSTEM_MESSAGE("_server_message"),
	DISPLAY_FORM_WIDGET_LABEL("_display_form_widget_label"),
	DISPLAY_FORM_SECTION_LABEL("_display_form_section_label");

	
    private final String name;
    LocalizedTableName(String inpName) {
        this.name = CommonUtils.toSystemCase(inpName);
    }
    public String getName() {
        return name;
    }
    
    /**
     * Returns null for null or empty text, and throws IllegalArgumentException when no constant's
     * stored name matches, so callers must handle both outcomes.
     */
    public static LocalizedTableName fromString(String text) {
    	if (text == null || text.isEmpty())
    		return null;
        for (LocalizedTableName item : LocalizedTableName.values()) {
            if (text.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException("LocalizedTableName with text " + text + " not found");
    }

}
