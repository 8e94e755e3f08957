package ru.ip.server;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.ip.server.common.SystemDataType;

/**
 * Константы построения SQL-запросов (PostgreSQL).
 */
public final class SQLConstants {

    /**
     * Prefix that marks an array field in a query until it is replaced by its array table. Lower
     * case, since query patterns are put in the system case.
     */
    public static final String ARRAY_FIELD_MARKER = "#arr#";

    /** Shared tables holding the values of array fields, by data type. */
    public static final Map<SystemDataType, String> ARRAY_TABLE_MAP;

    /** Longest identifier PostgreSQL keeps (NAMEDATALEN - 1). */
    public static final int MAX_SQL_NAME_LNG = 63;

    /** Most values bound to one "in (:list)" parameter. */
    public static final int MAX_ARRAY_BINDING_COUNT = 1000;

    /** PostgreSQL reserved key words, in the system (lower) case. */
    public static final Set<String> SQL_RESERVED_WORDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "all", "analyse", "analyze", "and", "any", "array", "as", "asc", "asymmetric", "authorization",
            "binary", "both", "case", "cast", "check", "collate", "collation", "column", "concurrently",
            "constraint", "create", "cross", "current_catalog", "current_date", "current_role",
            "current_schema", "current_time", "current_timestamp", "current_user", "default",
            "deferrable", "desc", "distinct", "do", "else", "end", "except", "false", "fetch", "for",
            "foreign", "freeze", "from", "full", "grant", "group", "having", "ilike", "in", "initially",
            "inner", "intersect", "into", "is", "isnull", "join", "lateral", "leading", "left", "like",
            "limit", "localtime", "localtimestamp", "natural", "not", "notnull", "null", "offset", "on",
            "only", "or", "order", "outer", "overlaps", "placing", "primary", "references", "returning",
            "right", "select", "session_user", "similar", "some", "symmetric", "system_user", "table",
            "tablesample", "then", "to", "trailing", "true", "union", "unique", "user", "using",
            "variadic", "verbose", "when", "where", "window", "with")));

    static {
        Map<SystemDataType, String> arrayTables = new EnumMap<>(SystemDataType.class);
        arrayTables.put(SystemDataType.INTEGER, "system.ipintegerarray");
        arrayTables.put(SystemDataType.STRING, "system.ipstringarray");
        ARRAY_TABLE_MAP = Collections.unmodifiableMap(arrayTables);
    }

    private SQLConstants() {
    }
}
