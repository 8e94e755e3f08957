/*
 * Names how a display selects its records; fromString maps text to a constant regardless of case.
 */
package ru.ip.server.presentation;

public enum SelectionType {
	SEARCH("search"),
	FILTER("filter"),
	SEARCH_FILTER("search_filter"),
	DATA_FILTER("data_filter"),
	NONE("none");

	final String name;
	
	SelectionType(String name) { this.name = name; }

	public String getName() {
		return name;
	}
	
	public static SelectionType fromString(String text) {
		if(text != null) {
			for(SelectionType item : values()) {
				if(text.equalsIgnoreCase(item.name)) {
					return item;
				}
			}
		}
		// Null or unknown text returns NONE.
		return NONE;
	}
	
}
