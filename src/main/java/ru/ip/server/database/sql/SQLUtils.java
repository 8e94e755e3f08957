package ru.ip.server.database.sql;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.rest.filters.ComplexOperator;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Builds the SQL text of where conditions and orders: value literals, joins of condition parts,
 * "@name" parameter resolution and the escaping that LIKE and Hibernate's native queries need.
 */
public class SQLUtils {

    private static final Pattern BINDING_PARAMETER = Pattern.compile("(?<![:\\\\]):([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern QUERY_PARAMETER = Pattern.compile("@([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern DOUBLE_COLON = Pattern.compile("(?<!\\\\)::");
    private static final Pattern ESCAPED_TIMESTAMP = Pattern.compile("'(\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}\\\\:\\d{2}(\\\\:\\d{2})?[^']*)'");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern ALIAS = Pattern.compile("(?is).*\\s+as\\s+\"?([A-Za-z0-9_]+)\"?\\s*$");
    private static final Pattern QUALIFIED_NAME = Pattern.compile("[A-Za-z0-9_]+\\.([A-Za-z0-9_]+)");

    private SQLUtils() {
    }

    /**
     * Joins two conditions by AND; an empty one is left out.
     */
    public static String appendQuery(String query, String appendQuery) {
        if (CommonUtils.isEmpty(appendQuery)) {
            return query;
        }
        if (CommonUtils.isEmpty(query)) {
            return appendQuery;
        }
        return "(" + query + ") AND (" + appendQuery + ")";
    }

    /**
     * Joins the non-empty parts, each in brackets, by the operator.
     */
    public static String joinQueryParts(Collection<String> parts, ComplexOperator operator) {
        return parts.stream()
                .filter(part -> !CommonUtils.isEmpty(part))
                .map(part -> "(" + part + ")")
                .collect(Collectors.joining(operator.getName()));
    }

    public static String joinQueryPartsByAnd(Collection<String> parts) {
        return joinQueryParts(parts, ComplexOperator.AND);
    }

    public static String equal(EntityField field, Object value) {
        return equal(field.getFieldName(), field.getSystemDataType(), value);
    }

    public static String equal(String fieldName, SystemDataType dataType, Object value) {
        if (value == null) {
            return fieldName + " IS NULL";
        }
        return fieldName + "=" + toSqlValue(value, dataType);
    }

    public static String sqlEqualsIgnoreCase(String fieldName, SystemDataType dataType, Object value) {
        if (value != null && SystemDataType.isStringFamily(dataType)) {
            return "lower(" + fieldName + ")=lower(" + toSqlValue(value, dataType) + ")";
        }
        return equal(fieldName, dataType, value);
    }

    public static String in(EntityField field, Collection<?> values) {
        return in(field.getFieldName(), field.getSystemDataType(), values);
    }

    public static String in(String fieldName, Collection<?> values, Class<?> valueClass) {
        return in(fieldName, SystemDataType.fromClass(valueClass), values);
    }

    /**
     * An empty or null collection gives "in (NULL)", which matches no row.
     */
    public static String in(String fieldName, SystemDataType dataType, Collection<?> values) {
        String list = values == null || values.isEmpty() ? "NULL"
                : values.stream().map(v -> toSqlValue(v, dataType)).distinct().collect(Collectors.joining(","));
        return fieldName + " in (" + list + ")";
    }

    /**
     * Case-insensitive containment of the word part; "%" in it stays a wildcard.
     */
    public static String like(String fieldName, SystemDataType dataType, String wordPart) {
        String field = SystemDataType.isStringFamily(dataType) ? fieldName : "cast(" + fieldName + " as varchar)";
        return "lower(" + field + ") like " + quote("%" + CommonUtils.toSystemCase(wordPart) + "%");
    }

    /**
     * Escapes the LIKE wildcards (and the escape character) so that the text matches literally.
     */
    public static String escapeSQLWildcards(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public static String escapeUnderscore(String value) {
        return value == null ? null : value.replace("_", "\\_");
    }

    /**
     * Escapes "::" casts so that Hibernate does not read them as named parameters.
     */
    public static String escapeDoubleColons(String sql) {
        return sql == null ? null : DOUBLE_COLON.matcher(sql).replaceAll(Matcher.quoteReplacement("\\:\\:"));
    }

    /**
     * Removes the colon escaping inside quoted timestamp literals, where Hibernate keeps it.
     */
    public static String unescapeTimeStampStrictValues(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher matcher = ESCAPED_TIMESTAMP.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group().replace("\\:", ":")));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Names of the ":name" binding parameters of a query; "::" casts and escaped colons are not
     * parameters.
     */
    public static Set<String> findBindingParameters(String query) {
        Set<String> names = new LinkedHashSet<>();
        if (query != null) {
            Matcher matcher = BINDING_PARAMETER.matcher(query.replace("::", "  "));
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
        }
        return names;
    }

    /**
     * Replaces each "@name" whose name is a key of the map (ignoring case) by its value: the text
     * with quotes doubled, a collection as a comma-separated list, null as NULL. Unknown names stay.
     */
    public static String resolveQueryParameters(String query, Map<String, Object> parameters) {
        if (query == null || parameters == null || !query.contains("@")) {
            return query;
        }
        Map<String, Object> values = CommonUtils.toSystemCaseMap(parameters);
        Matcher matcher = QUERY_PARAMETER.matcher(query);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String name = CommonUtils.toSystemCase(matcher.group(1));
            String replacement = values.containsKey(name) ? parameterValue(values.get(name)) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * "true" becomes "1=1" and "false" "0=1"; other conditions are returned trimmed.
     */
    public static String normalizeBooleanQuery(String query) {
        String trimmed = query == null ? null : query.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return "1=1";
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return "0=1";
        }
        return trimmed;
    }

    /**
     * CASE expression giving each value its position; other values come after them, nulls first
     * or last.
     */
    public static String createOrderByCase(String fieldName, List<?> values, SystemDataType dataType, boolean nullsFirst) {
        StringBuilder sb = new StringBuilder("CASE WHEN ").append(fieldName).append(" IS NULL THEN ")
                .append(nullsFirst ? -1 : values.size() + 1);
        for (int i = 0; i < values.size(); i++) {
            sb.append(" WHEN ").append(equal(fieldName, dataType, values.get(i))).append(" THEN ").append(i);
        }
        return sb.append(" ELSE ").append(values.size()).append(" END").toString();
    }

    /**
     * The alias of a select definition: the name after "as", or the column of "table.column", or
     * the definition itself.
     */
    public static String getFieldAliasFromSqlDefinition(String definition) {
        Matcher alias = ALIAS.matcher(definition);
        if (alias.matches()) {
            return alias.group(1);
        }
        Matcher qualified = QUALIFIED_NAME.matcher(definition.trim());
        if (qualified.matches()) {
            return qualified.group(1);
        }
        return definition;
    }

    private static String parameterValue(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(SQLUtils::parameterValue).collect(Collectors.joining(","));
        }
        return CastUtils.getStringValue(value).replace("'", "''");
    }

    private static String toSqlValue(Object value, SystemDataType dataType) {
        if (value == null) {
            return "NULL";
        }
        if (SystemDataType.isNumberFamily(dataType) && NUMBER.matcher(CastUtils.getStringValue(value).trim()).matches()) {
            return CastUtils.getStringValue(value).trim();
        }
        if (dataType == SystemDataType.BOOLEAN) {
            return Boolean.TRUE.equals(CastUtils.getBooleanValue(value)) ? "1" : "0";
        }
        if (dataType == SystemDataType.DATETIME) {
            return quote(String.valueOf(CastUtils.getTimestampValue(value)));
        }
        return quote(CastUtils.getStringValue(value));
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
