package ru.ip.server.lowcodetools.querymodel.model;

/**
 * Тип источника (VIEW или TABLE).
 */
public enum SourceType {
	/**
	 * Only these two kinds exist; any other name fails Enum.valueOf.
	 */
	VIEW,
	TABLE
}
