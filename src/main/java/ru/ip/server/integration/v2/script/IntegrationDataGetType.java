/*
 * Lists the sources integration data can be fetched from, each keyed by a lowercase string.
 */
package ru.ip.server.integration.v2.script;

import java.util.Arrays;
import java.util.Optional;

/**
 * Способы получения данных интеграции
 */
public enum IntegrationDataGetType {
	FILE("file"),
	ATTACHMENT("attachment"),
	HTTP("http"),
	PARENT("parent");

	private final String name;

	IntegrationDataGetType(String name) {
		this.name = name;
	}

	/**
	 * Case-insensitive lookup, so "Http" yields HTTP; an unknown or null string gives an empty
	 * Optional.
	 */
	public static Optional<IntegrationDataGetType> fromString(String inputType) {
		return Arrays
				.stream(IntegrationDataGetType.values())
				.filter(i -> i.getName().equalsIgnoreCase(inputType))
				.findAny();
	}

	public String getName() {
		return name;
	}
}
