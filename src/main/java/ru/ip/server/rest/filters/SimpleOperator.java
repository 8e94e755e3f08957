/*
 * Enumerates filter comparison operators, each with a lowercase name used by fromString and JSON
 * and two renderings of a condition's right-hand side. getRightPart writes the value into the SQL
 * literally, quoted and escaped, while getRightPartWithBinding returns a fragment with a named
 * parameter plus the value to bind. Most value operators validate first through
 * validateParameters, then use the shared helpers for casting, boolean conversion and quoting. The
 * null-check constants ignore the value, IS_NULL and NOT_NULL delegate to ISNULL and ISNOTNULL,
 * and EQ turns certain marker strings into null checks.
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public enum SimpleOperator {

    /**
     * Validation is empty, so any value, including null, is accepted, and the value is never used.
     */
    ISNULL("isnull") {
        public void validateParameters(Object value, SystemDataType dataType) {

        }

        public String getRightPart(Object value, SystemDataType dataType) {
            return " is null";
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            // No parameter is needed, so the bound half of the pair is null.
            return Pair.of(" is null", null);
        }
    },

    ISNOTNULL("isnotnull") {
        public void validateParameters(Object value, SystemDataType dataType) {

        }

        public String getRightPart(Object value, SystemDataType dataType) {
            return " is not null";
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            return Pair.of(" is not null", null);
        }
    },

    /**
     * Same SQL as ISNULL under the name is_null, so both spellings parse through fromString.
     */
    IS_NULL("is_null") {
        public void validateParameters(Object value, SystemDataType dataType) {

        }

        public String getRightPart(Object value, SystemDataType dataType) {
            return ISNULL.getRightPart(value, dataType);
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            return ISNULL.getRightPartWithBinding(bindingName, value, dataType);
        }
    },

    /**
     * Same SQL as ISNOTNULL under the name not_null.
     */
    NOT_NULL("not_null") {
        public void validateParameters(Object value, SystemDataType dataType) {

        }

        public String getRightPart(Object value, SystemDataType dataType) {
            return ISNOTNULL.getRightPart(value, dataType);
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            return ISNOTNULL.getRightPartWithBinding(bindingName, value, dataType);
        }
    },

    /**
     * Value strings isnotnull or not_null, in any case, become a not-null check, and isnull or
     * is_null become a null check, so EQ with "NOT_NULL" gives " is not null". Any other value
     * must pass validation, e.g. "O'Neil" as STRING gives ='O''Neil'.
     */
    EQ("eq") {
        public String getRightPart(Object value, SystemDataType dataType) {
            if (ISNOTNULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value)) || NOT_NULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value))) {
                return ISNOTNULL.getRightPart(value, dataType);
            }
            if (ISNULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value)) || IS_NULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value))) {
                return ISNULL.getRightPart(value, dataType);
            }
            validateParameters(value, dataType);
            return buildRightPart("=", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        // Marker strings bypass the base check, which would otherwise reject them when they do not
        // cast to the field's type.
        @Override
        public void validateParameters(Object value, SystemDataType dataType) {

            if (ISNOTNULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value)) || NOT_NULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value))) {
                return;
            }

            if (ISNULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value)) || IS_NULL.getName().equalsIgnoreCase(CastUtils.getStringValue(value))) {
                return;
            }

            super.validateParameters(value, dataType);
        }

        // A null value also falls into the is null branch here, because the equality branch runs
        // no validation; there the value is cast through castToExpectedType before binding.
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            String sValue = CastUtils.getStringValue(value);
            if (Objects.isNull(sValue) || IS_NULL.getName().equalsIgnoreCase(sValue) || ISNULL.getName().equalsIgnoreCase(sValue)) {
                return ISNULL.getRightPartWithBinding(bindingName, value, dataType);
            } else if (ISNOTNULL.getName().equalsIgnoreCase(sValue) || NOT_NULL.getName().equalsIgnoreCase(sValue)) {
                return ISNOTNULL.getRightPartWithBinding(bindingName, value, dataType);
            } else {
                return Pair.of("=:" + bindingName, castToExpectedType(value, dataType));
            }
        }
    },

    /**
     * Validates first, so a null or uncastable value throws before any SQL is built; e.g. 5 as
     * INTEGER gives <>5 and the binding form gives <>:name.
     */
    NEQ("neq") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return buildRightPart("<>", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of("<>:" + bindingName, castToExpectedType(value, dataType));
        }
    },

    /**
     * Follows the NEQ pattern with >, as do GTE, LT and LTE with their own signs.
     */
    GT("gt") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return buildRightPart(">", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of(">:" + bindingName, castToExpectedType(value, dataType));
        }
    },

    GTE("gte") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return buildRightPart(">=", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of(">=:" + bindingName, castToExpectedType(value, dataType));
        }
    },

    LT("lt") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return buildRightPart("<", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of("<:" + bindingName, castToExpectedType(value, dataType));
        }
    },

    LTE("lte") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return buildRightPart("<=", bringToStringValue(value, dataType), getQuoteChar(dataType));
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            return Pair.of("<=:" + bindingName, castToExpectedType(value, dataType));
        }
    },

    /**
     * Wraps the quoted value in % on both sides, e.g. abc as STRING gives  like '%abc%'.
     */
    CONTAINS("contains") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            String sValue = bringToStringValue(value, dataType);
            String quoteChar = getQuoteChar(dataType);
            return " like " + quoteChar + "%" + quoteLiteral(sValue, quoteChar) + "%" + quoteChar;
        }

        // Only STRING and TEXT fields support the bound form, and the value is wrapped in %
        // without escaping, so SimpleFilter escapes wildcards before the value reaches this point.
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            if (Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(dataType)) {
                return Pair.of(" like :" + bindingName, "%" + CastUtils.getStringValue(value) + "%");
            } else {
                throw new ServerException("Невозможно построить like запрос по полю типа " + dataType);
            }
        }
    },

    /**
     * The negated form of CONTAINS; the bound form also requires STRING or TEXT.
     */
    DOESNOTCONTAIN("doesnotcontain") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            String sValue = bringToStringValue(value, dataType);
            String quoteChar = getQuoteChar(dataType);
            return " not like " + quoteChar + "%" + quoteLiteral(sValue, quoteChar) + "%" + quoteChar;
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            if (Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(dataType)) {
                return Pair.of(" not like :" + bindingName, "%" + CastUtils.getStringValue(value) + "%");
            } else {
                throw new ServerException("Невозможно построить not like запрос по полю типа " + dataType);
            }
        }
    },

    /**
     * The pattern has % only in front, e.g. abc gives  like '%abc'.
     */
    ENDSWITH("endswith") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            String sValue = bringToStringValue(value, dataType);
            String quoteChar = getQuoteChar(dataType);
            return " like " + quoteChar + "%" + quoteLiteral(sValue, quoteChar) + quoteChar;
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            if (Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(dataType)) {
                return Pair.of(" like :" + bindingName, "%" + CastUtils.getStringValue(value));
            } else {
                throw new ServerException("Невозможно построить not like запрос по полю типа " + dataType);
            }
        }
    },

    /**
     * The pattern has % only at the end, e.g. abc gives  like 'abc%'.
     */
    STARTSWITH("startswith") {
        public String getRightPart(Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            String sValue = bringToStringValue(value, dataType);
            String quoteChar = getQuoteChar(dataType);
            return " like " + quoteChar + quoteLiteral(sValue, quoteChar) + "%" + quoteChar;
        }

        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            validateParameters(value, dataType);
            if (Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).contains(dataType)) {
                return Pair.of(" like :" + bindingName, CastUtils.getStringValue(value) + "%");
            } else {
                throw new ServerException("Невозможно построить like запрос по полю типа " + dataType);
            }
        }
    },

    /**
     * Does no validation; the literal form converts the collection into a typed array for
     * SQLUtils.in with an empty field name, because the caller prepends the field.
     */
    IN("in") {
        public String getRightPart(Object value, SystemDataType dataType) {
            return SQLUtils.in("", dataType, CastUtils.toTypedBingingArray(CastUtils.getObjectCollection(value), dataType));
        }

        // The whole collection is bound as one parameter inside the parentheses.
        public Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType dataType) {
            return Pair.of(" in (:" + bindingName + ")", value);
        }
    };

    /**
     * name - строковое представление.
     */
    @JsonProperty("name")
    private final String name;

    /**
     * Each constant's lowercase name is what fromString matches and what the EQ markers compare
     * against.
     */
    SimpleOperator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Возвращает енам по его строковому представлению (name) без учета регистра.
     */
    public static SimpleOperator fromString(String text) {
        // Null, empty or unmatched text returns null rather than throwing, so callers must check
        // the result; the search is a linear scan of values().
        if (text != null && !text.isEmpty()) {
            for (SimpleOperator filterOperator : SimpleOperator.values()) {
                if (text.equalsIgnoreCase(filterOperator.name)) {
                    return filterOperator;
                }
            }
        }
        return null;
    }

    /**
     * Uses a fresh ObjectMapper with default settings, unlike SimpleFilter.toJson, which writes
     * numbers as strings.
     */
    public String toJson() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String jsonInString = mapper.writeValueAsString(this);
        return jsonInString;
    }

    /**
     * Строит права часть сравнения
     *
     * @param value         правое значение
     * @param systemDataType системный тип проверяемого поля
     * @return string сравнения
     */
    public abstract String getRightPart(Object value, SystemDataType systemDataType);

    /**
     * Строит права часть сравнения с биндингом
     *
     * @param value         правое значение
     * @param systemDataType системный тип проверяемого поля
     * @return Pair<Левая часть WherePart (string), binding >
     */
    public abstract Pair<String, Object> getRightPartWithBinding(String bindingName, Object value, SystemDataType systemDataType);

    /**
     * Базовоая проверка параметров операции на NPE и возможность каста к целевому типу
     */
    protected void validateParameters(Object value, SystemDataType dataType) throws IllegalArgumentException {

        // Null is rejected for every operator that reaches this base check.
        if (value == null) {
            throw new IllegalArgumentException("Filter value can't be null or empty");
        }

        // Only non-collection values are cast and checked; collections pass without an element
        // check. An empty cast result, such as a value that does not convert to the type, throws
        // IllegalArgumentException naming the constant.
        if (Boolean.FALSE.equals(value instanceof Collection)) {
            if (CommonUtils.isEmpty(CastUtils.toType(value, dataType))) {
                throw new IllegalArgumentException("Filter value '" + value + "' for operator '" + this.name() + "' doesn't match expected data type " + dataType);
            }
        }

    }


    /**
     * A BOOLEAN value is converted to a Boolean and then to an Integer, so bound booleans are
     * integers, just as the literal path writes 1 or 0.
     */
    protected Object castToExpectedType(Object value, SystemDataType type) {
        if (type == SystemDataType.BOOLEAN) {
            return CastUtils.getIntegerValue(CastUtils.getBooleanValue(value));
        } else {
            return CastUtils.toType(value, type);
        }
    }

    /**
     * либо текст, либо 1 или 0 если тип поля boolean.
     */
    protected String bringToStringValue(Object value, SystemDataType dataType) {
        // For BOOLEAN, only true and false, in any case, are mapped to 1 and 0; any other string,
        // such as yes, passes through unchanged.
        String sValue = CastUtils.getStringValue(value);
        if (dataType == SystemDataType.BOOLEAN) {
            if ("true".equalsIgnoreCase(sValue)) {
                return "1";
            }
            if ("false".equalsIgnoreCase(sValue)) {
                return "0";
            }
        }
        return sValue;
    }

    /**
     * String, text, date and time values get single quotes, while all other types are written
     * bare, which leaves quoteLiteral doing nothing.
     */
    protected String getQuoteChar(SystemDataType dataType) {
        if (dataType == SystemDataType.STRING
                || dataType == SystemDataType.DATE
                || dataType == SystemDataType.TIME
                || dataType == SystemDataType.DATETIME
                || dataType == SystemDataType.TEXT) {
            return "'";
        }
        return "";
    }

    /**
     * For example, the sign <> with O'Neil and a single quote gives <>'O''Neil'.
     */
    protected String buildRightPart(String sign, String sValue, String quoteChar) {
        return sign + quoteChar + quoteLiteral(sValue, quoteChar) + quoteChar;
    }

    /**
     * Doubles every quote character inside the value so it cannot end the literal; a null value or
     * an empty quote returns the value unchanged.
     */
    private static String quoteLiteral(String sValue, String quoteChar) {
        if (sValue == null || quoteChar == null || quoteChar.isEmpty()) {
            return sValue;
        }
        return sValue.replace(quoteChar, quoteChar + quoteChar);
    }

}
