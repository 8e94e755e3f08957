/*
 * Distinguishes entities stored in a table from those backed by an SQL query, and parses the
 * stored text form of the source type.
 */
package ru.ip.server.datasource;

import ru.ip.server.utils.CommonUtils;

public enum SourceType {

    TABLE("table"),
    QUERY("query");

    final String name;

    SourceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static SourceType fromString(String impName) {

        // The input first goes through emptySub with TABLE's name as the fallback, then is
        // compared case-insensitively with each lowercase name; text that matches neither throws
        // IllegalArgumentException.
        impName = CommonUtils.emptySub(impName, SourceType.TABLE.getName());
        for (final SourceType item : SourceType.values()) {
            if (impName.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException("No DataSourceType with text " + impName + " found");
    }
}
