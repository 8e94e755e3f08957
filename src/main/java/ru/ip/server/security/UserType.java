/*
 * Kinds of user. fromString treats null or empty text as USER and matches constant names
 * case-insensitively, so "daemon" gives DAEMON. It throws IllegalArgumentException for anything
 * else.
 */
package ru.ip.server.security;

public enum UserType {
	/**
	 * Обычные/Люди.
	 */
	USER,

	/**
	 * Технические.
	 */
	TECH,

	/**
	 * Демоны.
	 */
	DAEMON;

	public static UserType fromString(String text) {
		if (text == null || text.isEmpty())
			return UserType.USER;

		for (UserType item : UserType.values()) {
			if (text.equalsIgnoreCase(item.name())) {
				return item;
			}
		}
		throw new IllegalArgumentException("No UserType with text " + text + " found");
	}
}
