/*
 * Names the two ways an integration script can be started, manually or on a schedule, each tied to
 * a lowercase string.
 */
package ru.ip.server.integration.v2.script;

import java.util.Arrays;
import java.util.Optional;

/**
 * Сценарии вызова интеграционного скрипта
 */
public enum IntegrationCallingType {
	/**
	 * Вручную
	 */
	MANUAL("manual"),
	/**
	 * По расписанию
	 */
	SCHEDULE("schedule");

	private final String name;

	IntegrationCallingType(String name) {
		this.name = name;
	}

	/**
	 * Matches ignoring case and returns an empty Optional for an unknown or null string, since
	 * equalsIgnoreCase(null) is false.
	 */
	public static Optional<IntegrationCallingType> fromString(String inputType) {
		return Arrays
				.stream(IntegrationCallingType.values())
				.filter(i -> i.getName().equalsIgnoreCase(inputType))
				.findAny();
	}

	public String getName() {
		return name;
	}
}
