/*
 * Two search kinds, each tied to a text name and a tags field format: HELP uses KM_TAGS, and
 * GLOBAL uses TEXT_SEARCH_TABLES.
 */
package ru.ip.server.rest.data;

public enum SearchType
{
	HELP("HELP"),
	GLOBAL("GLOBAL");

	private final String sqlName;

	private SearchType(String sqlName) {
		this.sqlName = sqlName;
	}

	public String getName() {
		return sqlName;
	}

	/**
	 * Matching ignores case. Null text gives null, and unknown text throws
	 * IllegalArgumentException.
	 */
	public static SearchType fromString(String text) {
		if (text != null) {
			for (SearchType searchType : SearchType.values()) {
				if (text.equalsIgnoreCase(searchType.sqlName)) {
					return searchType;
				}
			}
			throw new IllegalArgumentException("No SearchType with text " + text + " found");
		} else {
			return null;
		}
	}

	public String getTagsFieldFormat()
	{
		if (this == SearchType.HELP)
			return "KM_TAGS";
		else
			return "TEXT_SEARCH_TABLES";
	}
}
