/*
 * Ways a new entity is started: empty, mapped from another entity, or cloned; fromString parses
 * names case-insensitively, returning null for null and throwing on unknown text.
 */
package ru.ip.server.logic;

public enum EntityInitializationType {
	NEW("NEW"),
	BY_ENTITY("BY_ENTITY"),
	CLONE("CLONE");

	String name;

	private EntityInitializationType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static EntityInitializationType fromString(String text) {
		if (text != null) {
			for (EntityInitializationType displayType : EntityInitializationType.values()) {
				if (text.equalsIgnoreCase(displayType.name)) {
					return displayType;
				}
			}
			throw new IllegalArgumentException("No EntityInitializationType with text " + text + " found");
		}
		return null;
	}
}
