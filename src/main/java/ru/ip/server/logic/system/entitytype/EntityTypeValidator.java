/*
 * Contract for checking that entity field data types agree with the SQL types of their columns,
 * with one shared compatibility test. Implementations fill the two message templates: one with a
 * table name when column types cannot be read, the other with the data type, field name, table,
 * entityFieldId and SQL type when they disagree.
 */
package ru.ip.server.logic.system.entitytype;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.datasource.EntityDescription;

public interface EntityTypeValidator {

    String FAILED_IDENTIFY_SQL_TYPES = "Не удалось определить типы колонок для таблицы %s";
    String SQL_TYPE_MISMATCH = "Тип данных %s для поля '%s' таблицы %s (entityFieldId=%s) НЕ совпадает с типом данных sql: %s";

    void validateBasicFields();

    void validateFieldSystemAndSqlTypes(EntityDescription entityDescription);

    /**
     * Rules are tried in order, and the first match returns true. Some rules compare the whole
     * type name case-insensitively, while others look for a case-sensitive substring, so "double
     * precision" or "character varying(255)" match by content.
     */
    default boolean isCompatibleTypes(SystemDataType dataType, String sqlType) {
        if (dataType == null || sqlType == null) {
            return false;
        }
        List<SystemDataType> intTypes = Arrays.asList(SystemDataType.INTEGER, SystemDataType.DOUBLE, SystemDataType.BOOLEAN);
        List<SystemDataType> dblTypes = Arrays.asList(SystemDataType.DOUBLE, SystemDataType.INTEGER);
        List<SystemDataType> strTypes = Collections.singletonList(SystemDataType.STRING);
        List<SystemDataType> textTypes = Collections.singletonList(SystemDataType.TEXT);
        List<SystemDataType> dateTypes = Arrays.asList(SystemDataType.DATE, SystemDataType.DATETIME);
        List<SystemDataType> timeTypes = Collections.singletonList(SystemDataType.TIME);
        List<SystemDataType> longTypes = Arrays.asList(SystemDataType.BIGINT, SystemDataType.INTEGER);

        // "numeric" passes INTEGER, DOUBLE and BOOLEAN here, and with the later rules it also
        // passes BIGINT.
        if (("integer".equalsIgnoreCase(sqlType) || "numeric".equalsIgnoreCase(sqlType)) && intTypes.contains(dataType)) {
            return true;
        }

        if ((sqlType.contains("double") || "numeric".equalsIgnoreCase(sqlType)) && dblTypes.contains(dataType)) {
            return true;
        }

        // "text" accepts both STRING and TEXT fields, but "character varying" accepts only STRING.
        if ((sqlType.contains("character varying") || "text".equalsIgnoreCase(sqlType)) && strTypes.contains(dataType)) {
            return true;
        }

        if ("text".equalsIgnoreCase(sqlType) && textTypes.contains(dataType)) {
            return true;
        }

        // Both DATE and DATETIME pass against date and timestamp columns; for example, a DATE
        // field against "timestamp without time zone" returns true.
        if ((sqlType.contains("timestamp") || "date".equalsIgnoreCase(sqlType)) && dateTypes.contains(dataType)) {
            return true;
        }

        // Timestamp names such as "timestamp without time zone" are excluded, so TIME fields
        // do not pass against timestamp columns.
        if (sqlType.contains("time") && !sqlType.contains("timestamp") && timeTypes.contains(dataType)) {
            return true;
        }

        // INTEGER also passes against bigint; a type pair that reaches this point without matching
        // any rule is reported as incompatible.
        if ((sqlType.contains("bigint") || "numeric".equalsIgnoreCase(sqlType)) && longTypes.contains(dataType)) {
            return true;
        }
        return false;
    }
}
