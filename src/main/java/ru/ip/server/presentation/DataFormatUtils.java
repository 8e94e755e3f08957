/*
 * Turns values into display strings. The formatValue overloads choose a formatter either by the
 * value's Java class or by a declared SystemDataType. They take patterns and flags from a
 * DataFormatSettings and fall back to CastUtils.getStringValue for anything else. The date helpers
 * return the plain string instead of throwing when conversion or the pattern fails. The number
 * helpers build a new DecimalFormat per call, optionally with space-grouped thousands.
 */
package ru.ip.server.presentation;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.utils.CastUtils;

public class DataFormatUtils {
    /**
     * Throws so that the class cannot be instantiated, even through reflection.
     */
    private DataFormatUtils() {
        throw new IllegalStateException("DataFormatUtils");
    }
    /**
     * A value that CastUtils cannot turn into a Joda DateTime gives its plain string form. Any
     * formatting error, such as an invalid pattern, gives the same fallback.
     */
    public static String formatDateTime(Object dateTimeVal, String pattern) {
        try {
            DateTime dateTime = CastUtils.getDateTime(dateTimeVal);
            if (dateTime == null) {
                return CastUtils.getStringValue(dateTimeVal);
            }
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            return formatter.print(dateTime);
        } catch (Exception e) {
            return CastUtils.getStringValue(dateTimeVal);
        }
    }

    /**
     * A null dateTime or an invalid pattern is caught, and the result falls back to
     * CastUtils.getStringValue of the argument.
     */
    public static String formatLocalDateTime(LocalDateTime dateTime, String pattern) {
        try {
            java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern(pattern);
            return dateTime.format(formatter);
        } catch (Exception e) {
            return CastUtils.getStringValue(dateTime);
        }
    }

    public static String formatDouble(Object value, String pattern) {
        return formatDouble(value, pattern, false);
    }

    /**
     * The pattern is applied with default-locale symbols unless grouping replaces them. For
     * example, "0.0000" prints 2.5 as "2.5000", with the locale's decimal separator.
     */
    public static String formatDouble(Object value, String pattern, boolean separateThousands) {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        configureSeparateThousandsFormatter(myFormatter, separateThousands);
        return myFormatter.format(CastUtils.getDoubleValue(value));
    }

    public static String formatLong(Object value, String pattern) {
        return formatLong(value, pattern, false);
    }

    /**
     * A value that does not convert to a Long gives an empty string.
     */
    public static String formatLong(Object value, String pattern, boolean separateThousands) {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        configureSeparateThousandsFormatter(myFormatter, separateThousands);
        Long lValue = CastUtils.getLongValue(value);
        return (lValue == null) ? "" : myFormatter.format(lValue);
    }

    public static String formatInteger(Object value, String pattern) {
        return formatInteger(value, pattern, false);
    }

    /**
     * With pattern "#" and grouping on, 1234567 prints as "1 234 567". A value that does not
     * convert gives an empty string.
     */
    public static String formatInteger(Object value, String pattern, boolean separateThousands) {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        configureSeparateThousandsFormatter(myFormatter, separateThousands);
        Integer iValue = CastUtils.getIntegerValue(value);
        if (iValue == null) {
            return "";
        }
        return myFormatter.format(iValue);
    }

    /**
     * Formats by the value's class using the default user profile, and null gives an empty string.
     */
    public static String formatValue(Object value) {
        if (value == null)
            return "";
        DataFormatSettings fs = DataFormatSettings.getDefaultUserFormatSettings();
        return formatValue(value, fs);
    }

    /**
     * A null type falls back to class-based formatting with the same default profile.
     */
    public static String formatValue(Object value, SystemDataType dataType) {
        if (value == null)
            return "";
        DataFormatSettings fs = DataFormatSettings.getDefaultUserFormatSettings();
        if (dataType == null) {
            return formatValue(value, fs);
        }
        return formatValue(value, dataType, fs);
    }

    /**
     * This check runs before the class dispatch. When boolean wording is on, any value whose text
     * is true or false in any case becomes the yes/no wording, including strings such as "TRUE".
     */
    public static String formatValue(Object value, DataFormatSettings fs) {
        if (value == null)
            return "";
        if (fs.formatBoolean()) {
            if ("true".equalsIgnoreCase(value.toString())) {
                return "Да";
            } else if ("false".equalsIgnoreCase(value.toString())) {
                return "Нет";
            }
        }
        if (value instanceof Integer || value instanceof Short) {
            return formatInteger(value, fs.getIntegerFormat(), fs.getSeparateThousands());
        } else if (value instanceof Timestamp || value instanceof DateTime)
            return formatDateTime(value, fs.getDateTimeFormat());
        else if (value instanceof Time) {
            return formatDateTime(value, fs.getTimeFormat());
        } else if (value instanceof Date) {
            return formatDateTime(value, fs.getDateFormat());
        } else if (value instanceof BigDecimal) {
            // BigDecimal is converted to double before formatting, so digits beyond double
            // precision are lost.
            return formatDouble(CastUtils.getDoubleValue(value), fs.getDoubleFormat(), fs.getSeparateThousands());
        } else if (value instanceof Double) {
            return formatDouble(value, fs.getDoubleFormat(), fs.getSeparateThousands());
        } else if (value instanceof Boolean && fs.formatBoolean()) {
            return ((Boolean) value) ? "Да" : "Нет";
        } else if (value instanceof Long) {
            return formatLong(value, fs.getLongFormat(), fs.getSeparateThousands());
        } else {
            return CastUtils.getStringValue(value);
        }
    }

    /**
     * Unlike the class-based overload, this overload calls the number helpers without thousands
     * grouping, so the separateThousands flag has no effect here.
     */
    public static String formatValue(Object value, SystemDataType dataType, DataFormatSettings fs) {
        if (value == null)
            return "";
        if (fs.formatBoolean()) {
            if ("true".equalsIgnoreCase(value.toString())) {
                return "Да";
            } else if ("false".equalsIgnoreCase(value.toString())) {
                return "Нет";
            }
        }
        if (dataType == SystemDataType.INTEGER) {
            return formatInteger(value, fs.getIntegerFormat());
        } else if (dataType == SystemDataType.DATETIME) {
            return formatDateTime(value, fs.getDateTimeFormat());
        } else if (dataType == SystemDataType.TIME) {
            return formatDateTime(value, fs.getTimeFormat());
        } else if (dataType == SystemDataType.DATE) {
            return formatDateTime(value, fs.getDateFormat());
        } else if (dataType == SystemDataType.DOUBLE) {
            return formatDouble(value, fs.getDoubleFormat());
        } else if (dataType == SystemDataType.BOOLEAN && fs.formatBoolean()) {
            return formatBoolean(value);
        } else if (dataType == SystemDataType.BIGINT) {
            return formatLong(value, fs.getLongFormat());
        } else {
            return CastUtils.getStringValue(value);
        }
    }

    /**
     * Text other than true or false is passed to CastUtils.getBooleanValue and mapped to the same
     * yes/no wording.
     */
    public static String formatBoolean(Object value) {
        if (value == null)
            return "";
        if ("true".equalsIgnoreCase(value.toString())) {
            return "Да";
        } else if ("false".equalsIgnoreCase(value.toString())) {
            return "Нет";
        } else {
            return CastUtils.getBooleanValue(value) ? "Да" : "Нет";
        }
    }

    /**
     * Does nothing when grouping is off, leaving the pattern's own grouping. When grouping is on,
     * it installs default-locale symbols with a space as the grouping separator and groups every
     * three digits.
     */
    private static void configureSeparateThousandsFormatter(DecimalFormat myFormatter, boolean separateThousands) {
        if (separateThousands) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator(' ');
            myFormatter.setDecimalFormatSymbols(symbols);
            myFormatter.setGroupingSize(3);
            myFormatter.setGroupingUsed(true);
        }
    }
}
