/*
 * Fixed set of role names. fromString matches them case-insensitively, so "administrator" gives
 * ADMINISTRATOR, while null or unmatched text gives null.
 */
package ru.ip.server.security;

/**
 * Роли пользователей системы.
 */
public enum UserRole {

	ADMINISTRATOR("ADMINISTRATOR"),

	USER("USER"),

	WORKSPACE_OWNER("WORKSPACE_OWNER");

	private final String roleName;

	UserRole(final String shortName) {
		this.roleName = shortName;
	}

	public String getName() {
		return this.roleName;
	}

	public static UserRole fromString(String text) {
		if (text != null) {
			for (UserRole userRole : UserRole.values()) {
				if (text.equalsIgnoreCase(userRole.roleName)) {
					return userRole;
				}
			}
		}
		return null;
	}
}
