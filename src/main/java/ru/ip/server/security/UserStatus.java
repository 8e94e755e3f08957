/*
 * Statuses a user record can hold, each paired with the text stored for it.
 */
package ru.ip.server.security;

/**
 * Статусы пользователя
 */
public enum UserStatus {
	UNREGISTERED("UNREGISTERED"),

	PREREGISTERED("PREREGISTERED"),

	REGISTERED("REGISTERED"),

	INVITED("INVITED"),

	DEACTIVATED("DEACTIVATED");

	private final String sqlName;

	UserStatus(String sqlName) {
		this.sqlName = sqlName;
	}

	public String getName() {
		return this.sqlName;
	}

	/**
	 * Matches case-insensitively. Null gives null, but non-null text that matches no status,
	 * including an empty string, throws IllegalArgumentException.
	 */
	public static UserStatus fromString(String text) {
		if (text != null) {
			for (UserStatus userStatus : UserStatus.values()) {
				if (text.equalsIgnoreCase(userStatus.sqlName)) {
					return userStatus;
				}
			}
			throw new IllegalArgumentException("No UserStatus with text " + text + " found");
		}
		return null;
	}

}
