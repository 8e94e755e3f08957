/*
 * Lists the sources of access group membership and parses stored text to one of them, ignoring
 * case; unknown text throws IllegalArgumentException.
 */
package ru.ip.server.access;

public enum AccessGroupType {
	STATIC("STATIC"),
	QUERY("QUERY"),
	CALCULATION("CALCULATION");
	
	private final String name;
	
	private AccessGroupType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public static AccessGroupType fromString(String impName) {
		for (AccessGroupType item : AccessGroupType.values()) {
			if (impName.equalsIgnoreCase(item.name)) {
				return item;
			}
		}
		throw new IllegalArgumentException("No AccessGroupType with text " + impName + " found");
	}
}
