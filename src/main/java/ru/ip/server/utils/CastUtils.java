/*
 * Converts loosely typed values such as strings, boxed numbers, SQL and Joda date/time objects,
 * Clobs and collections into the Java type a caller or a SystemDataType asks for. Each converter
 * tests the runtime class in a fixed order, and most return null for null input and for the string
 * markers "undefined", "null" and "". Many unsupported classes are logged and turned into null
 * rather than thrown. Converters call one another: getDateTime and getTimestampValue route numbers
 * through getLongValue, getBooleanValue relies on getIntegerValue, and toType dispatches on
 * SystemDataType to the matching converter. Lists travel as text joined with "@#@", which
 * arrayToString writes and getStringArray splits.
 */
package ru.ip.server.utils;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.rowset.serial.SerialClob;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ip.server.Constants;
import ru.ip.server.common.DataTypeMap;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;

public class CastUtils {

    /**
     * Format template with three slots: the calling method's name, the value, and the value's
     * class.
     */
    private static final String UNSUPPORTED_CAST_MESSAGE = "%s: Value %s has unsupported class for cast %s. return null";

    /**
     * No instances are created; every member is static.
     */
    private CastUtils() {
    }

    /**
     * Splits on Constants.DISPLAY_SPLIT_CHAR, which String.split treats as a regex. The first
     * piece becomes the left element. The second piece becomes the right element, or the first
     * piece is repeated when there is no separator, so "1588491" gives ("1588491", "1588491") and
     * "" gives ("", "").
     */
    public static Pair<String, String> stringToPair(String str) {
        if (str == null) {
            return null;
        }
        //для параметров вида "31$>$>$20000Качество услуг@#@1588491$% или 1588491"
        String[] elems = str.split(Constants.DISPLAY_SPLIT_CHAR);
        // Any pieces after the second are dropped.
        return Pair.of(elems[0], elems.length > 1 ? elems[1] : elems[0]);
    }

    public static String arrayToString(final List<? extends Object> inpArray) {
        final List<String> tmpList = new ArrayList<>();

        if (inpArray != null) {
            for (final Object tmpObj : inpArray) {
                tmpList.add(getStringValue(tmpObj));
            }
        }

        return StringUtils.join(tmpList, "@#@");
    }

    /**
     * Short and Byte are tested before the general Number branch and follow different rules. A
     * Short is true when above zero, but a Byte is true only when it equals exactly 1, so (byte) 2
     * gives false while the Integer 2 gives true.
     */
    public static Boolean getBooleanValue(Object value) {

        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Short) {
            Short sValue = (Short) value;
            int iValue = sValue.intValue();
            return (iValue > 0);
        }
        if (value instanceof Byte) {
            Byte bValue = (Byte) value;
            return (bValue == 1);
        }

        if (value instanceof Number) {
            // getIntegerValue truncates, so 0.9 becomes 0 and gives false. For Long it keeps only
            // the low 32 bits, so 4294967296L becomes 0 and also gives false.
            return getIntegerValue(value) > 0;
        }
        if (value instanceof String) {
            String strValue = value.toString().toLowerCase();

            // Because the comparison uses the lower-cased text, "NULL" and "Undefined" also give
            // null.
            if (strValue.equals("undefined") || strValue.equals("null") || "".equals(value.toString())) {
                return null;
            } else if ("1".equals(strValue) || "true".equals(strValue) || "t".equals(strValue) || "y".equals(strValue) || "yes".equals(strValue)) {
                return true;
            } else if ("0".equals(strValue) || "false".equals(strValue) || "f".equals(strValue) || "n".equals(strValue) || "no".equals(strValue)) {
                return false;
            } else if (isNumberContent(strValue)) {
                return (getIntegerValue(strValue) > 0);
            }
            // Every word parseBoolean would accept was already handled above, so any text reaching
            // here yields false, for example "maybe".
            return Boolean.parseBoolean((String) value);
        }
        // Any class not matched above, for example a Date, raises IllegalArgumentException instead
        // of returning null.
        throw new IllegalArgumentException("Конвертация экземпляров класса " + value.getClass() + "( " + value + ") в Boolean не поддерживается");

    }

    /**
     * Only Byte and Boolean are converted, with true becoming 1 and false becoming 0. Any other
     * class, including other numbers and strings, gives null without a log entry.
     */
    public static Byte getByteValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Byte) {
            return (Byte) value;
        } else if (value instanceof Boolean) {
            Boolean bValue = (Boolean) value;
            if (bValue) {
                return 1;
            } else {
                return 0;
            }
        }
        return null;
    }

    /**
     * A String is wrapped in a SerialClob built from its characters, and an existing Clob is
     * returned as is.
     */
    public static Clob getClobValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            try {
                String stringValue = (String) value;
                return new SerialClob(stringValue.toCharArray());
            } catch (Exception e) {
                // After this error is logged, control falls through to the unsupported-class log
                // below and null is returned.
                log.error("Unable to cast value " + value + " to Clob type", e);
            }
        } else if (value instanceof Clob) {
            return (Clob) value;
        }
        log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getClobValue", value, value.getClass()));
        return null;
    }

    /**
     * The checks run in this order: DateTime, Timestamp, number-like content, other strings, and
     * finally Joda's own DateTime(Object) constructor. Number-like content is read as epoch
     * milliseconds, even for text. For example, "2020" is a valid number, so it becomes 2020 ms
     * after the epoch rather than a year. Numeric text must be a plain integer, because
     * getLongValue parses it with Long.parseLong.
     */
    public static DateTime getDateTime(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DateTime) {
            return (DateTime) value;
        }
        if (value instanceof java.sql.Timestamp) {
            java.sql.Timestamp ts = CastUtils.getTimestampValue(value);
            return new DateTime(ts);
        }
        if (isNumberContent(value)) {
            java.sql.Timestamp ts = CastUtils.getTimestampValue(CastUtils.getLongValue(value));
            return new DateTime(ts);
        }
        if (value instanceof String) {
            // Replacing the space with "T" turns "2020-05-01 10:00:00" into ISO form, so Joda can
            // parse it.
            String strDateTime = value.toString().trim().replace(" ", "T");
            return getDateTimeByString(strDateTime);
        }

        // Joda accepts types such as Date, Calendar and Long here, and throws
        // IllegalArgumentException for classes it cannot convert.
        return new DateTime(value);
    }

    /**
     * When both the zone id and the value are non-null, the same instant is re-expressed in that
     * zone. Otherwise the plain getDateTime result is used. The orElse argument is evaluated
     * eagerly, so getDateTime(value) runs on both paths. An unknown zone id makes
     * DateTimeZone.forID throw IllegalArgumentException.
     */
    public static DateTime getDateTimeWithTimeZone(Object value, String timeZone) {
        return Optional.ofNullable(timeZone)
                .filter(tz -> Objects.nonNull(value))
                .map(DateTimeZone::forID)
                .map(tz -> CastUtils.getDateTime(value).toDateTime(tz))
                .orElse(CastUtils.getDateTime(value));
    }

    /**
     * The zone comes from the current user in ContextUtils. "GMT" is used when there is no user or
     * the user's zone name is null, since Optional.map maps null to empty.
     */
    public static DateTime getDateTimeWithUserTimeZone(Object value) {
        return CastUtils.getDateTimeWithTimeZone(
                value,
                Optional.ofNullable(ContextUtils.getCurrentUser()).map(User::getTimeZoneName).orElse("GMT")
        );
    }

    /**
     * A parse failure is rethrown as LocalizedValidationException. It carries the message key, the
     * input, the target type name and the cause's message, so the caller sees a validation error
     * rather than a raw parse exception.
     */
    public static DateTime getDateTimeByString(String dateTimeString) {
        if (dateTimeString == null) {
            return null;
        }
        try {
            return new DateTime(dateTimeString.trim().replace(" ", "T"));
        } catch (Exception exception) {
            throw new LocalizedValidationException("CastUtils.commonCastException", dateTimeString, "DateTime", ExceptionUtils.getCauseMessage(exception));
        }
    }

    /**
     * Index 19 is where a full "yyyy-MM-ddTHH:mm:ss" prefix ends, so only the text after the
     * seconds is searched for "+" or "-". This keeps the dashes in the date part from counting as
     * an offset, while "Z" is searched for anywhere. Strings shorter than 19 characters, such as a
     * bare date, are treated as having no zone. For example, "2021-03-01 10:00:00" with an offset
     * of -180 is read as 10:00 UTC and returned as 07:00 UTC.
     */
    public static DateTime getGMTDateTimeByStringWithOffset(Object value, Integer toGmtOffsetMinutes) {
        if (CommonUtils.isEmpty(value)) {
            return null;
        }
        if (!(value instanceof String)) {
            return getDateTime(value);
        }
        String localTimeString = value.toString().trim().replace(" ", "T");
        boolean isZonedDateTime = false;
        if (localTimeString.length() >= 19) {
            String afterSeconds = localTimeString.substring(19);
            isZonedDateTime = localTimeString.contains("Z") || afterSeconds.contains("+") || afterSeconds.contains("-");
        }
        // With DateTimeZone.UTC, text without an offset is read as UTC wall time. Text with an
        // offset keeps its instant and is expressed in UTC.
        DateTime dateTime = new DateTime(localTimeString, DateTimeZone.UTC);
        if (!isZonedDateTime && toGmtOffsetMinutes != null) {
            dateTime = dateTime.plusMinutes(toGmtOffsetMinutes);
        }
        return dateTime;
    }

    /**
     * The checks run in this order: Date, String, Joda instant, then number. Numeric strings are
     * turned into a Long and sent back through this method, so they take the number branch below.
     * Text parsing uses SimpleDateFormat in the JVM default time zone.
     */
    public static Date getDateTimeValue(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String) {
            String strValue = value.toString();
            if (strValue.equals("undefined") || strValue.equals("null") || "".equals(strValue)) {
                return null;
            } else if (isNumberContent(strValue)) {
                return getDateTimeValue(getLongValue(strValue));
            } else {
                SimpleDateFormat serverSimpleDateFormat = null;
                if (strValue.contains(" ")) {
                    serverSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    if (!strValue.contains(".")) {
                        // Appending ".000" lets seconds-only text such as "2020-05-01 10:15:30"
                        // match the pattern that requires milliseconds.
                        strValue += ".000";
                    }
                } else {
                    serverSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                }

                Date result = null;

                try {
                    result = serverSimpleDateFormat.parse(strValue);
                } catch (ParseException e) {
                    // SimpleDateFormat parses only the leading part that fits, so "2020-05-01
                    // 10:15" fails the full pattern but then parses here as the date alone, losing
                    // its time. If both attempts fail, the error is logged and null is returned.
                    try {
                        serverSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        result = serverSimpleDateFormat.parse(strValue);
                    } catch (ParseException e2) {
                        log.error("getDateTimeValue: Unable to convert '" + value + "' to DateTime using formats: '"
                                + serverSimpleDateFormat.toLocalizedPattern() + "' and '" + "yyyy-MM-dd HH:mm:ss.SSS"
                                + "'. Return null");
                    }
                }
                return result;
            }
        }
        if (value instanceof ReadableInstant) {
            // The result is a java.sql.Timestamp, a Date subclass, holding the same epoch
            // milliseconds.
            return new java.sql.Timestamp(((ReadableInstant) value).getMillis());
        }
        if (isNumberContent(value)) {
            Date date = new Date(getLongValue(value));

            // The epoch value is first read as Moscow wall-clock time.
            Calendar moscowCalendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"));
            moscowCalendar.setTimeInMillis(getLongValue(value));

            // Each Moscow wall-clock field is copied into a UTC calendar. Every field down to
            // milliseconds is set, so nothing from the calendar's initial current time remains.
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCalendar.set(Calendar.YEAR, moscowCalendar.get(Calendar.YEAR));
            utcCalendar.set(Calendar.MONTH, moscowCalendar.get(Calendar.MONTH));
            utcCalendar.set(Calendar.DATE, moscowCalendar.get(Calendar.DATE));
            utcCalendar.set(Calendar.HOUR_OF_DAY, moscowCalendar.get(Calendar.HOUR_OF_DAY));
            utcCalendar.set(Calendar.MINUTE, moscowCalendar.get(Calendar.MINUTE));
            utcCalendar.set(Calendar.SECOND, moscowCalendar.get(Calendar.SECOND));
            utcCalendar.set(Calendar.MILLISECOND, moscowCalendar.get(Calendar.MILLISECOND));

            //Пересчёт московского времени в UTC выполняется только для дат не позднее 26 октября 2014
            if (moscowCalendar.get(Calendar.YEAR) > 2014) {
                return date;
            } else if (moscowCalendar.get(Calendar.YEAR) == 2014 && moscowCalendar.get(Calendar.MONTH) > Calendar.OCTOBER) {
                return date;
            } else if (moscowCalendar.get(Calendar.YEAR) == 2014 && moscowCalendar.get(Calendar.MONTH) == Calendar.OCTOBER && moscowCalendar.get
                    (Calendar.DATE) > 26) {
                return date;
            }

            // Instants on or before 26 October 2014 in Moscow time are shifted by the Moscow
            // offset. For example, 0 ms is 03:00 on 1970-01-01 in Moscow, so the UTC calendar
            // yields 03:00 UTC, which is 10,800,000 ms.
            return utcCalendar.getTime();
        }

        log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getDateTimeValue", value, value.getClass()));
        return null;
    }

    /**
     * The time is cut to midnight in the JVM default zone through getDateWithZeroTime. Strings and
     * numbers first go through getDateTimeValue, so they inherit its parsing rules and its Moscow
     * shift for early epoch values. A blank or unparseable string gives null.
     */
    public static Date getDateValueWithoutTime(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return getDateWithZeroTime((Date) value);
        }
        if (value instanceof String || isNumberContent(value)) {
            Date dateTimeValue = getDateTimeValue(value);
            if (dateTimeValue == null) {
                return null;
            }
            return getDateWithZeroTime(dateTimeValue);
        }
        if (value instanceof ReadableInstant) {
            return getDateWithZeroTime(new Date(((ReadableInstant) value).getMillis()));
        }
        log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getDateValueWithoutTime", value, value.getClass()));
        return null;
    }

    /**
     * Uses a default-zone calendar and returns a new plain Date, leaving the argument unchanged. A
     * Timestamp input therefore comes back as a java.util.Date, not a Timestamp.
     */
    public static Date getDateWithZeroTime(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);//вот эти четыре строки и обнуляют время.
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);
        return gc.getTime();
    }

    /**
     * Приводит значение к типу Double
     *
     * @param value - значение для конвертации
     * @return значения типа Double
     */
    public static Double getDoubleValue(Object value) {
        // Only Double, BigDecimal, BigInteger, Long, Integer, String and Boolean are converted.
        // Float and Short, for example, are logged and give null. A Long is routed through
        // BigDecimal, and an Integer is multiplied by 1d.
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).doubleValue();
        }
        if (value instanceof Long) {
            return BigDecimal.valueOf((Long) value).doubleValue();
        }
        if (value instanceof Integer) {
            return 1d * ((Integer) value);
        }
        if (value instanceof String) {
            String sValue = value.toString();
            if (sValue.equals("undefined") || sValue.equals("null") || "".equals(sValue)) {
                return null;
            } else {
                // A comma is treated as the decimal separator only when the text has no dot. So
                // "1,5" gives 1.5, while "1.234,5" keeps its comma and makes parseDouble throw
                // NumberFormatException.
                if (!sValue.contains(".") && sValue.contains(",")) {
                    sValue = sValue.replace(',', '.');
                }
                return Double.parseDouble(sValue);
            }
        }

        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1d : 0d;
        }

        log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getDoubleValue", value, value.getClass()));
        return null;
    }

    /**
     * A Double is narrowed to float, so precision can be lost. Text is parsed with Float.valueOf
     * without the blank-marker checks, so "" or "abc" throws NumberFormatException. Other classes
     * give null with no log entry.
     */
    public static Float getFloat(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Float) {
            return (Float) value;
        } else if (value instanceof Double) {
            return new Float((Double) value);
        } else if (value instanceof String) {
            return Float.valueOf(value.toString());
        }

        return null;
    }

    /**
     * An empty input, as judged by CommonUtils.isEmpty, gives a new empty list. Text is split by
     * getStringArray and each piece is converted, so "1, 2,3" gives [1, 2, 3] and "[4,5]" gives
     * [4, 5]. Elements that getIntegerValue cannot convert become null entries. Other classes,
     * such as Long, are logged and give an empty list.
     */
    public static List<Integer> getIntegerArray(Object value) {

        List<Integer> resultList = new ArrayList<>();
        if (CommonUtils.isEmpty(value)) {
            return resultList;
        }

        if (value instanceof String) {
            List<String> strList = getStringArray(value.toString());
            for (String strValue : strList) {
                resultList.add(getIntegerValue(strValue));
            }
        } else if (value instanceof Collection) {
            Collection<?> valueList = (Collection<?>) value;
            for (Object valueListItem : valueList) {
                resultList.add(getIntegerValue(valueListItem));
            }
        } else if (value instanceof Integer) {
            resultList.add(getIntegerValue(value));
        } else {
            log.warn("getIntegerArray: unsupported class " + value.getClass().getName());
        }

        return resultList;
    }

    /**
     * BigInteger, Long and BigDecimal use intValue, which keeps only the low 32 bits for large
     * values. For example, 3000000000L becomes -1294967296. Double and Float are truncated toward
     * zero.
     */
    public static Integer getIntegerValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).intValue();
        }
        if (value instanceof Long) {
            return ((Long) value).intValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValue();
        }
        String strValue;

        if (value instanceof String) {
            strValue = value.toString();
            if (strValue.equals("undefined") || strValue.equals("null") || "".equals(strValue)) {
                return null;
            } else if ("%".equals(strValue)) {
                return null;
            } else if ("$>$>$".equals(strValue)) {
                return null;
            } else {

                // Upper-casing lets "yes", "Y" and "true" all map to 1, and "no", "f" and "false"
                // map to 0.
                strValue = CommonUtils.toUpperCase(strValue);

                if ("TRUE".equals(strValue) || "T".equals(strValue) || "YES".equals(strValue) || "Y".equals(strValue)) {
                    return 1;
                } else if ("FALSE".equals(strValue) || "F".equals(strValue) || "NO".equals(strValue) || "N".equals(strValue)) {
                    return 0;
                }
                // Removing spaces lets digit-grouped text such as "1 000" parse as 1000.
                strValue = strValue.replace(" ", "");
                if (strValue.contains("$>$>$")) {
                    // Only the piece before the first Constants.DISPLAY_SPLIT_CHAR match is
                    // parsed. It must be a plain integer, or parseInt throws
                    // NumberFormatException.
                    String[] parsedValues = strValue.split(Constants.DISPLAY_SPLIT_CHAR);
                    return Integer.parseInt(parsedValues[0]);
                }
                if (strValue.contains(".")) {
                    // Text with a dot is parsed as a double and truncated, so "12.9" gives 12.
                    return Double.valueOf(value.toString()).intValue();
                }
                // Non-numeric text, or a value beyond the int range, throws NumberFormatException
                // here.
                return Integer.parseInt(strValue);
            }
        } else if (value instanceof Double) {
            return ((Double) value).intValue();
        } else if (value instanceof Float) {
            return ((Float) value).intValue();
        } else if (value instanceof Boolean) {
            Boolean bVal = (Boolean) value;
            return (bVal == true) ? 1 : 0;
        } else if (value instanceof java.util.LinkedHashMap) {
            // A map is read through its "value" entry recursively, so {"value": "7"} gives 7 and a
            // missing key gives null.
            java.util.LinkedHashMap<String, Object> map = (java.util.LinkedHashMap<String, Object>) value;

            return getIntegerValue(map.get("value"));
        } else if (value instanceof java.util.List) {
            log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getIntegerValue", value, value.getClass()));
            return null;
        } else {
            // This prints the current stack trace before logging, so the caller of an unsupported
            // class can be traced.
            CommonUtils.printStackTrace();
            log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getIntegerValue", value, value.getClass()));
            return null;
        }
    }

    /**
     * A Time, Timestamp or Long is read as epoch milliseconds and then cut to its time of day in
     * the JVM default zone. Strings and any other class give null without a log entry.
     */
    public static LocalTime getLocalTime(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocalTime) {
            return (LocalTime) value;
        }
        if (value instanceof java.sql.Time) {
            return new LocalTime(((Time) value).getTime());
        }
        if (value instanceof java.sql.Timestamp) {
            return new LocalTime(((java.sql.Timestamp) value).getTime());
        }
        if (value instanceof Long) {
            return new LocalTime(value);
        }
        return null;
    }

    /**
     * Text is parsed with Long.parseLong with no trimming, so "1.0" or " 5" throws
     * NumberFormatException. A Timestamp gives its epoch milliseconds, but other Date types are
     * logged and give null.
     */
    public static Long getLongValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Double) {
            return ((Double) value).longValue();
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Float || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).longValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        }
        if (value instanceof String) {
            if (value.toString().equals("undefined") || value.toString().equals("null") || "".equals(value.toString())) {
                return null;
            } else {
                return Long.parseLong((String) value);
            }
        }
        if (value instanceof Timestamp) {
            return ((Timestamp) value).getTime();
        }
        log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getLongValue", value, value.getClass()));
        return null;
    }

    /**
     * A Collection is returned as the same instance under an unchecked cast, and its element types
     * are not checked. Text is split by getStringArray, so its elements are Strings whatever T is.
     * Any other object is wrapped in a one-element list, and null gives an empty list.
     */
    public static <T> Collection<T> getObjectCollection(Object value) {
        List resultList = new ArrayList();
        if (value == null) {
            return resultList;
        }
        if (value instanceof Collection) {
            return (Collection<T>) value;
        } else if (value instanceof String) {
            resultList = getStringArray(value);
        } else {
            resultList.add(value);
        }

        return resultList;
    }

    public static List<String> getStringArray(Object value) {

        List<String> resultList = new ArrayList<>();
        if (CommonUtils.isEmpty(value)) {
            return resultList;
        }

        if (value instanceof Collection) {
            Collection<?> valueList = (Collection<?>) value;
            for (Object valueListItem : valueList) {
                resultList.add(getStringValue(valueListItem));
            }
        } else if (value instanceof String) {
            String strValue = (String) value;
            if ("[]".equals(strValue)) {
                return resultList;
            }
            if (strValue.contains("@#@")) {
                resultList = Arrays.asList(strValue.split("@#@"));
            } else if (strValue.startsWith("[") && strValue.endsWith("]")) {
                strValue = strValue.substring(1, strValue.length() - 1);
                resultList = Arrays.asList(strValue.split("\\s*,\\s*"));
            } else if (strValue.contains(",")) {
                String[] tmpArray = strValue.split("\\s*,\\s*");
                for (String tmpStr : tmpArray) {
                    resultList.add(CommonUtils.trim(tmpStr));
                }
            } else {
                resultList.add(strValue);
            }
        }

        return resultList;
    }

    public static String getStringValue(final Object value) {
        if (value == null) {
            return null;
        }
        if ((value instanceof Clob)) {
            try {
                Clob clobValue = (Clob) value;
                // The Clob's character stream is read one char at a time and closed by
                // try-with-resources. An SQLException or IOException gives null.
                try (Reader reader = clobValue.getCharacterStream()) {
                    int c = -1;
                    StringBuilder sb = new StringBuilder();
                    while ((c = reader.read()) != -1) {
                        sb.append((char) c);
                    }
                    return sb.toString();
                }
            } catch (SQLException | IOException e) {
                log.error("Unable to convert Clob to String: " + e.toString() + ". Return null");
                return null;
            }
        }
        // A DateTime is printed in its own zone with no zone suffix.
        if ((value instanceof DateTime)) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
            return formatter.print((DateTime) value);
        } else if (value instanceof java.sql.Timestamp) {
            SimpleDateFormat serverSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            return serverSimpleDateFormat.format(value);
        } else if (value instanceof LocalTime) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:ss");
            return formatter.print((LocalTime) value);
        } else if (value instanceof Time) {
            SimpleDateFormat serverSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            return serverSimpleDateFormat.format(value);
        } else if (value instanceof LocalDate) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
            return formatter.print((LocalDate) value);
        } else if (value instanceof Date) {
            SimpleDateFormat serverSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            return serverSimpleDateFormat.format(value);
        } else {
            return value.toString();
        }
    }

    /**
     * A LocalDateTime is read in the JVM default zone, and both Date branches keep the epoch
     * milliseconds. Any other class that is not number-like prints a stack trace and gives null.
     */
    public static java.sql.Timestamp getTimestampValue(final Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Timestamp) {
            return (Timestamp) value;
        } else if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        } else if (value instanceof java.sql.Date) {
            return new java.sql.Timestamp(((java.sql.Date) value).getTime());
        } else if (value instanceof Date) {
            return new java.sql.Timestamp(((Date) value).getTime());
        } else if (value instanceof String) {
            if (value.toString().equals("undefined") || value.toString().equals("null") || "".equals(value.toString())) {
                return null;
            } else {
                // Text goes through getDateTime, so "1588491000000" is treated as epoch
                // milliseconds. That path calls back into this method with a Long, which stops at
                // the number branch. Any other text is parsed as ISO, and a parse failure raises
                // LocalizedValidationException.
                return new java.sql.Timestamp(getDateTime(value.toString()).getMillis());
            }
        } else if (value instanceof DateTime) {
            return new java.sql.Timestamp(((ReadableInstant) value).getMillis());
        } else if (isNumberContent(value)) {
            return new java.sql.Timestamp(getLongValue(value));
        }

        log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getTimestampValue", value, value.getClass()));
        CommonUtils.printStackTrace();
        return null;
    }

    /**
     * Dates, timestamps and DateTime values keep their full epoch milliseconds, so the returned
     * Time still carries the date part internally.
     */
    public static java.sql.Time getTimeValue(final Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof java.sql.Time) {
            return (java.sql.Time) value;
        } else if (value instanceof java.sql.Date) {
            return new java.sql.Time(((java.sql.Date) value).getTime());
        } else if (value instanceof java.sql.Timestamp) {
            return new java.sql.Time(((java.sql.Timestamp) value).getTime());
        } else if (value instanceof DateTime) {
            return new java.sql.Time(((DateTime) value).getMillis());
        } else if (value instanceof LocalDateTime) {
            return new java.sql.Time(Timestamp.valueOf((LocalDateTime) value).getTime());
        } else if (value instanceof java.time.LocalTime) {
            return java.sql.Time.valueOf((java.time.LocalTime) value);
        } else if (value instanceof String) {
            if (value.toString().equals("undefined") || value.toString().equals("null") || "".equals(value.toString())) {
                return null;
            } else {
                String serverTimeFormat = "HH:mm:ss";
                String defaultTimeFormat = "HH:mm:ss";

                // The time is parsed in the JVM default zone on 1970-01-01, and only the matching
                // prefix is used. So "10:15:30.500" gives 10:15:30, while "10:15" fails both
                // attempts and gives null.
                SimpleDateFormat sdfSrv = new SimpleDateFormat(serverTimeFormat);
                try {
                    return new java.sql.Time(sdfSrv.parse(value.toString()).getTime());
                } catch (ParseException e) {
                    log.error("Unable to convert date '" + value.toString() + "' to java.sql.Time using serverTimeFormat: "
                            + serverTimeFormat + ", trying  defaultTimeFormat: " + defaultTimeFormat);

                    SimpleDateFormat sdfDef = new SimpleDateFormat(defaultTimeFormat);
                    try {
                        return new java.sql.Time(sdfDef.parse(value.toString()).getTime());
                    } catch (ParseException e2) {
                        log.error("Unable to convert '" + value.toString() + "' to java.sql.Time using defaultTimeFormat: "
                                + defaultTimeFormat + ". Return null");
                    }
                }
                return null;
            }
        } else if (value instanceof Long) {
            return new java.sql.Time((Long) value);
        } else {
            log.info(String.format(UNSUPPORTED_CAST_MESSAGE, "getTimeValue", value, value.getClass()));
            return null;
        }
    }

    /**
     * Any value getTimestampValue accepts is formatted with the given pattern in the JVM default
     * zone. An unconvertible value gives null, and an invalid pattern makes SimpleDateFormat throw
     * IllegalArgumentException.
     */
    public static String formatDate(Object dateValue, String formatPattern) {
        java.sql.Timestamp timestamp = getTimestampValue(dateValue);
        if (timestamp == null) {
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatPattern);

        return simpleDateFormat.format(timestamp);
    }

    /**
     * Non-numeric text makes the BigInteger constructor throw NumberFormatException, which is why
     * isNumber checks every character first. For example, "2147483648" is one above
     * Integer.MAX_VALUE, so a warning is logged and false is returned.
     */
    public static Boolean isIntegerSize(String val) {
        BigInteger bigInteger = new BigInteger(val);
        if (bigInteger.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            log.warn(String.format("Строковое значение '%s', переданное для приведения к Integer больше максимального допустимого значения.", val));
            return false;
        } else if (bigInteger.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0) {
            log.warn(String.format("Строковое значение '%s', переданное для приведения к Integer меньше минимального допустимого значения.", val));
            return false;
        }
        return true;
    }

    /**
     * This applies the same bounds check as isIntegerSize, against the long range. For example,
     * "9223372036854775808" gives false.
     */
    public static Boolean isLongSize(String val) {
        BigInteger bigInteger = new BigInteger(val);
        if (bigInteger.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            log.warn(String.format("Строковое значение '%s', переданное для приведения к Long больше максимального допустимого значения.", val));
            return false;
        } else if (bigInteger.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0) {
            log.warn(String.format("Строковое значение '%s', переданное для приведения к Long меньше минимального допустимого значения.", val));
            return false;
        }
        return true;
    }

    /**
     * Only Float, Double and matching text count as double. Other numbers, such as Integer or
     * BigDecimal, give false.
     */
    public static Boolean isDouble(Object val) {
        if (CommonUtils.isEmpty(val)) {
            return false;
        }

        if (val instanceof Float) {
            return true;
        }
        if (val instanceof Double) {
            return true;
        }
        if (val instanceof String) {
            // Every comma is turned into a dot, so "1,5" matches but "1,234.5" becomes "1.234.5"
            // and fails.
            String sVal = val.toString().replace(",", ".");
            // Проверка на строку вида "1.1e+1", "NaN" и пр.
            String DOUBLE_REGEX = "[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\d+)(\\.)?((\\d+)?)([eE][+-]?(\\d+))?)|(\\.((\\d+)" +
                    ")([eE][+-]?(\\d+))?)|(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))" +
                    "[pP][+-]?(\\d+)))[fFdD]?))[\\x00-\\x20]*";
            // The pattern allows leading and trailing control or space characters, an optional
            // sign, NaN, Infinity, decimal forms with an exponent, hexadecimal forms with a "p"
            // exponent, and an optional f or d suffix. It is compiled anew on each call.
            return Pattern.matches(DOUBLE_REGEX, sVal);
        }

        return false;
    }

    public static Boolean isInteger(Object val) {
        // Passing 10 selects the int range check in isNumber.
        return CastUtils.isNumber(val, 10);
    }

    public static Boolean isLong(Object val) {
        // Any value other than 10 selects the long range check, so 19 only picks the long bounds.
        return CastUtils.isNumber(val, 19);
    }

    /**
     * Digits are always checked in base 10. The second argument only chooses between the int and
     * long range checks. An optional single leading "-" is allowed, so "-" alone and "+5" give
     * false, while "007" gives true. For example, "-2147483649" passes the digit loop but fails
     * the int range check.
     */
    public static Boolean isNumber(Object val, int radix) {
        if (val == null) {
            return false;
        }
        String sVal = val.toString();
        if (sVal.isEmpty()) {
            return false;
        }
        for (int i = 0; i < sVal.length(); i++) {
            // Если первый символ "-" и ничего больше
            if (i == 0 && sVal.charAt(i) == '-') {
                if (sVal.length() == 1) {
                    return false;
                } else {
                    continue;
                }
            }
            if (Character.digit(sVal.charAt(i), 10) < 0) {
                return false;
            }
        }

        return (radix == 10) ? CastUtils.isIntegerSize(sVal) : CastUtils.isLongSize(sVal);
    }

    /**
     * Any non-null value whose string conversion succeeds gives true. A Clob that cannot be read
     * converts to null and gives false, and any thrown exception also gives false.
     */
    public static Boolean isString(Object value) {
        try {
            String intValue = CastUtils.getStringValue(value);
            return intValue != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This is narrower than getBooleanValue. Text must match the six listed forms exactly and
     * case-sensitively, so "TRUE" and "yes" give false. Numbers are truncated first, so 1.7 counts
     * as 1 and gives true.
     */
    public static boolean isBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return true;
        }
        if (value instanceof String) {
            List<String> booleanStringValues = Arrays.asList("true", "t", "1", "false", "f", "0");
            return booleanStringValues.contains(value.toString());
        }
        if (value instanceof Number) {
            Integer intValue = CastUtils.getIntegerValue(value);
            return intValue != null && (1 == intValue || 0 == intValue);
        }
        if (value instanceof Character) {
            List<Character> booleanCharValues = Arrays.asList('t', '1', 'f', '0');
            return booleanCharValues.contains(value);
        }
        return false;
    }

    /**
     * Only STRING, INTEGER, DOUBLE, BOOLEAN and BIGINT are checked. Any other type, such as DATE
     * or TEXT, gives false.
     */
    public static Boolean isType(Object value, SystemDataType type) {
        if (type == null) {
            return false;
        }

        if (type == SystemDataType.STRING) {
            return isString(value);
        }

        if (type == SystemDataType.INTEGER) {
            return isInteger(value);
        }

        if (type == SystemDataType.DOUBLE) {
            return isDouble(value);
        }

        if (type == SystemDataType.BOOLEAN) {
            return isBoolean(value);
        }

        if (type == SystemDataType.BIGINT) {
            return isLong(value);
        }

        return false;
    }

    /**
     * A null target type returns the value untouched, and a TypedValue is unwrapped before
     * dispatching. DATETIME produces a Timestamp, DATE a midnight Date, TIME a java.sql.Time, and
     * VIRTUAL passes the value through. An unmatched type logs a warning and a stack trace, then
     * returns the value unchanged.
     */
    public static Object toType(Object value, SystemDataType toType) {

        if (toType == null) {
            return value;
        }

        if (value instanceof TypedValue) {
            return toType(((TypedValue) value).getValue(), toType);
        }

        if (SystemDataType.STRING == toType) {
            return getStringValue(value);
        }

        if (SystemDataType.TEXT == toType) {
            // TEXT becomes a Clob only when DataTypeMap maps it to "java.sql.Clob". Otherwise it
            // becomes a String.
            String javaType = DataTypeMap.getJavaType(toType);
            if ("java.sql.Clob".equals(javaType)) {
                return getClobValue(value);
            }
            return getStringValue(value);
        }

        if (SystemDataType.INTEGER == toType) {
            return getIntegerValue(value);
        }

        if (SystemDataType.DOUBLE == toType) {
            return getDoubleValue(value);
        }

        if (SystemDataType.DATETIME == toType) {
            return getTimestampValue(value);
        }

        if (SystemDataType.BOOLEAN == toType) {
            return getBooleanValue(value);
        }

        if (SystemDataType.TIME == toType) {
            return getTimeValue(value);
        }

        if (SystemDataType.DATE == toType) {
            return getDateValueWithoutTime(value);
        }

        if (SystemDataType.VIRTUAL == toType) {
            return value;
        }

        if (SystemDataType.BIGINT == toType) {
            return getLongValue(value);
        }

        log.warn("Unknown SystemDataType: " + toType);
        CommonUtils.printStackTrace();
        return value;
    }

    /**
     * Builds a new list by converting every element with toType. A null collection throws
     * NullPointerException.
     */
    public static List<Object> toTypedArray(Collection<?> values, SystemDataType dataType) {
        return values.stream().map(v -> toType(v, dataType)).collect(Collectors.toList());
    }

    /**
     * STRING values are stringified and then passed through CommonUtils.toSystemCase. BOOLEAN
     * values become integers through getIntegerValue, so true, "yes" and "t" all give 1. Every
     * other type falls back to toTypedArray.
     */
    public static List toTypedBingingArray(Collection<?> values, SystemDataType dataType) {
        if (SystemDataType.STRING == dataType) {
            return values.stream().map(v -> CommonUtils.toSystemCase(getStringValue(v))).collect(Collectors.toList());
        }
        if (SystemDataType.BOOLEAN == dataType) {
            return values.stream().map(CastUtils::getIntegerValue).collect(Collectors.toList());
        }
        return toTypedArray(values, dataType);
    }

    /**
     * This converts a single value the way toTypedBingingArray converts a collection. Because
     * equals is used, a null type skips both special branches, and toType then returns the value
     * unchanged.
     */
    public static Object toTypedBindingValue(Object value, SystemDataType dataType) {
        if (SystemDataType.STRING.equals(dataType)) {
            return CommonUtils.toSystemCase(getStringValue(value));
        }
        if (SystemDataType.BOOLEAN.equals(dataType)) {
            return getIntegerValue(value);
        }
        return toType(value, dataType);
    }

    /**
     * With no keys, values are stored under positional keys, so ["a", "b"] gives {"0"="a",
     * "1"="b"}. Otherwise keys and values pair up by index, and a repeated key keeps the later
     * value. An empty value array gives an empty map even when keys are present.
     */
    public static Map<String, Object> toMap(List<String> keyList, Object[] valueArray) {

        Map<String, Object> map = new HashMap<>();

        if (CommonUtils.isEmpty(valueArray)) {
            return map;
        }

        if (CommonUtils.isEmpty(keyList)) {
            for (int i = 0; i < valueArray.length; i++) {
                map.put("" + i, valueArray[i]);
            }
            return map;
        }

        List<Object> fValues = Arrays.asList(valueArray);

        // Both lists are logged before the ServerException, so the mismatching inputs can be seen.
        if (CommonUtils.size(keyList) != CommonUtils.size(fValues)) {
            log.info("keyList=" + keyList);
            log.info("fValues=" + fValues);
            throw new ServerException(
                    "toMap: keyList.size() and fValues.size() mismatch! " + keyList.size() + " != " + fValues.size());
        }

        for (int i = 0; i < keyList.size(); i++) {
            map.put(keyList.get(i), fValues.get(i));
        }

        return map;
    }

    /**
     * This accepts any Number instance, or text that NumberUtils.isCreatable accepts, such as
     * "12", "-3.5", "1e3" or "0x1F". Callers such as getLongValue then parse that text further
     * with their own stricter rules.
     */
    public static Boolean isNumberContent(Object value) {
        if (value == null) {
            return false;
        }
        return value instanceof Number || NumberUtils.isCreatable(value.toString());
    }


    /**
     * A null value gives null, and an EntityDTO is returned as the same instance. Any other class
     * raises ValidationException naming the class and the value.
     */
    public static EntityDTO toEntityDTO(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof EntityDTO) {
            return (EntityDTO) value;
        }
        throw new ValidationException("toEntityDTO: Unsupported class: " + value.getClass().getName() + ": " + value);
    }

    /**
     * A null DTO gives a new empty map. Otherwise the DTO's own getFieldList result is returned.
     */
    public static Map<String, Object> entityFields2Map(EntityDTO entityDTO) {
        if (entityDTO == null) {
            return new HashMap<>();
        }
        return entityDTO.getFieldList();
    }

    /**
     * A null list gives a new empty list. Each entity is mapped by entityFields2Map, so a null
     * element becomes an empty map.
     */
    public static List<Map<String, Object>> entityListFields2ListMap(List<EntityDTO> entityList) {
        if (entityList == null) {
            return new ArrayList<>();
        }
        return entityList.stream().map(CastUtils::entityFields2Map).collect(Collectors.toList());
    }

    /**
     * This logger is shared by all conversions. Although it is declared last, it is initialized
     * when the class loads, before any static method body runs.
     */
    final private static Log log = Log.getLogger(CastUtils.class.getName());


}
