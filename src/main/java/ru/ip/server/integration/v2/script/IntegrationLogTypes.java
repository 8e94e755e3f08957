/*
 * Severity levels for integration log entries; getName returns the same text as the constant's own
 * name.
 */
package ru.ip.server.integration.v2.script;

/**
 * Типы записей в логе импорта
 */
public enum IntegrationLogTypes {
	INFO("INFO"),
	ERROR("ERROR"),
	WARNING("WARNING");

	private final String name;

	IntegrationLogTypes(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
