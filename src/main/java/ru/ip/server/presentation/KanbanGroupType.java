/*
 * Names how kanban columns are grouped; fromString matches the text regardless of case.
 */
package ru.ip.server.presentation;

public enum KanbanGroupType {
	MANUAL("manual"),
	ENTITY("entity"),
	QUERY("query");

	final String name;
	
	KanbanGroupType(String name) { this.name = name; }

	public String getName() {
		return name;
	}
	
	public static KanbanGroupType fromString(String text) {
		if(text != null) {
			for(KanbanGroupType item : values()) {
				if(text.equalsIgnoreCase(item.name)) {
					return item;
				}
			}
		}
		// Null or unknown text returns MANUAL.
		return MANUAL;
	}
}
