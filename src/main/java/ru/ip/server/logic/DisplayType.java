/*
 * Enumerates the display modes, each carrying a text name that fromString matches
 * case-insensitively.
 */
package ru.ip.server.logic;

public enum DisplayType {

	CREATE("CREATE"),
	EDIT("EDIT"),
	LIST("LIST"),
	DASHBOARD("DASHBOARD"),
	LIST_VJ("LIST_VJ"),
	LINK_LIST("LINK_LIST"),
	SEARCH("SEARCH"),
	SEARCH_LIST("SEARCH_LIST"),
	ROW_LIST("ROW_LIST"),
	REPORT("REPORT"),
	CALENDAR("CALENDAR"),
	ACCOUNT("ACCOUNT"),
	EMPTY("EMPTY");

	private final String name;

	DisplayType(String name) {
		this.name = name;
	}

	/**
	 * Returns null for null text but throws IllegalArgumentException for text that matches no
	 * name, so "list" yields LIST while "grid" throws.
	 */
	public static DisplayType fromString(String text) {
		if (text != null) {
			for (DisplayType item : DisplayType.values()) {
				if (text.equalsIgnoreCase(item.name)) {
					return item;
				}
			}
			throw new IllegalArgumentException("No DisplayType with text " + text + " found");
		}
		return null;
	}

	public String getName() {
		return name;
	}

}
