/*
 * Lists whom an access map entry targets: a user, a group, or a user or group computed by code.
 * fromString matches either the stored label or the constant name, ignoring case, so "AccessGroup"
 * and "ACCESS_GROUP" both give ACCESS_GROUP.
 */
package ru.ip.server.access;

public enum AccessObjectType {
	USER("User"),
	ACCESS_GROUP("AccessGroup"),
	CALCULATED_USER("CALCULATEDUSER"),
	CALCULATED_ACCESS_GROUP("CALCULATEDACCESSGROUP");
	
	private final String name;
	
	private AccessObjectType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public static AccessObjectType fromString(String impName) {
		for (AccessObjectType accessType : AccessObjectType.values()) {
			if (impName.equalsIgnoreCase(accessType.name) 
					|| impName.equalsIgnoreCase(accessType.name())) {
				return accessType;
			}
		}
		throw new IllegalArgumentException("No AccessObjectType with text " + impName + " found");
	}
}
