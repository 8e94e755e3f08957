/*
 * Static helpers used across the server: null-tolerant string, collection and map operations,
 * value comparisons, runtime type checks, random values, rounding and a few EntityDTO helpers.
 * Many methods treat null input as empty and return an empty list, 0, false or null instead of
 * failing. isEmpty is the emptiness rule behind emptySub, isSameEmpty, removeEmptyItems and
 * getArrayDiff, and isSame is the equality rule behind removeItem, removeItems, isSameFieldValues
 * and compareCollectionsIgnoreOrder. The isLess/isMore family filters the one-null case through
 * checkAnyNotNull before calling compare, and startsWith, contains and endsWith go through
 * checkAnyNotEmpty. The only state is one SecureRandom shared by the UUID, integer and string
 * generators.
 */
package ru.ip.server.utils;

import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.audit.HistoryUtils;

public class CommonUtils {

    /**
     * One instance serves getRandomUUIDAsString, randInteger and randString, so none of them
     * creates its own generator per call.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Private so the class is used only through its static methods.
     */
    private CommonUtils() {

    }

    /**
     * Seconds are scaled to milliseconds before adding, e.g. 90 adds 90000 ms; a negative value
     * moves back in time, and a null addTimeSec fails with NullPointerException when unboxed.
     */
    public static Timestamp addTime(Timestamp time1, Long addTimeSec) {
        return new Timestamp(time1.getTime() + 1000L * addTimeSec);
    }

    /**
     * Splits before each uppercase letter and capitalises each piece, e.g. "firstName" gives
     * "First Name", while "userID" gives "User I D" because single letters are kept as they are;
     * null input yields an empty string, since the empty list is joined.
     */
    public static String camelCaseToCaption(String inputName) {
        ArrayList<String> captionList = new ArrayList<>();

        if (inputName != null) {
            // The lookahead is zero-width, so each uppercase letter stays at the start of the
            // following piece rather than being consumed as a separator.
            String[] nameParts = inputName.split("(?=\\p{Lu})");
            for (String namePart : nameParts) {
                if (namePart != null && !namePart.isEmpty()) {
                    if (namePart.length() > 1) {
                        captionList.add(namePart.substring(0, 1).toUpperCase() + namePart.substring(1).toLowerCase());
                    } else {
                        captionList.add(namePart);
                    }
                }
            }
        }
        return StringUtils.join(captionList, " ");
    }

    /**
     * Only strings containing a lowercase letter are converted, e.g. "orderItem" becomes
     * "ORDER_ITEM"; a string with no lowercase letters, such as "ORDER_ITEM", is returned
     * unchanged.
     */
    public static String camelCaseToUnderScore(@Nullable String inputName) {
        if (inputName != null && hasLowerCase(inputName)) {
            return CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, inputName);
        }
        return inputName;
    }

    /**
     * Matches the exact runtime class name, so subclasses do not match: a java.sql.Timestamp fails
     * isDate. A null value gives false.
     */
    public static Boolean checkType(Object value, Class<?> clazz) {
        String valueType = getType(value);
        return valueType != null && valueType.equals(clazz.getName());
    }

    /**
     * Two nulls compare as equal and two non-nulls use compareTo; exactly one null throws
     * IllegalArgumentException. The isLess/isMore helpers answer that case themselves before
     * reaching this method.
     */
    public static Integer compare(Comparable val1, Comparable val2) {
        if (val1 == null && val2 == null) {
            return 0;
        }
        if (val1 != null && val2 != null) {
            return val1.compareTo(val2);
        }
        throw new IllegalArgumentException("Невозможно выполнить сравнение со значением null");
    }

    /**
     * Doubles every single quote, e.g. O'Brien becomes O''Brien; null stays null.
     */
    public static String escapeSql(String str) {
        if (str == null) return null;
        return StringUtils.replace(str, "'", "''");
    }

    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static String getCurrentTimestampAsString() {
        return getCurrentTimestampAsString("yyyy-MM-dd");
    }

    /**
     * A new SimpleDateFormat is built on each call because that class keeps mutable state and must
     * not be shared between threads; the current time is formatted in the default time zone.
     */
    public static String getCurrentTimestampAsString(String dateFormat) {
        SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormat);
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static String getFileExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

    /**
     * Builds the UUID straight from two random longs, so its version and variant bits are whatever
     * those random values hold.
     */
    public static String getRandomUUIDAsString() {
        return new UUID(random.nextLong(), random.nextLong()).toString();
    }

    public static String getType(Object value) {
        if (value == null) {
            return null;
        }
        return value.getClass().getName();
    }

    /**
     * True only if upper-casing changes the string, so "abc1" is true, while "ABC" and "123" are
     * false.
     */
    public static Boolean hasLowerCase(String inpStr) {
        if (inpStr == null) {
            return false;
        }
        return !inpStr.equals(inpStr.toUpperCase());
    }

    /**
     * True only if lower-casing changes the string, so letter-free strings give false.
     */
    public static Boolean hasUpperCase(String inpStr) {
        if (inpStr == null) {
            return false;
        }
        return !inpStr.equals(inpStr.toLowerCase());
    }

    public static Boolean isBoolean(Object value) {
        return checkType(value, Boolean.class);
    }

    public static Boolean isDate(Object value) {
        return checkType(value, Date.class);
    }

    public static Boolean isDouble(Object value) {
        return checkType(value, Double.class);
    }

    public static Boolean notEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * Checks null, String, Collection and Map directly, and hands any other type to the reflective
     * lookup.
     */
    public static Boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        if (value instanceof Map) {
            return MapUtils.isEmpty((Map)value);
        }
        return isEmptyWithReflection(value);
    }

    /**
     * getMethod finds only a public no-argument isEmpty. Any failure, such as a missing method, a
     * non-Boolean result or an exception thrown inside it, is swallowed and the value counts as
     * non-empty, so an Integer 0 is not empty.
     */
    private static boolean isEmptyWithReflection(Object value) {
        if (value == null) {
            return true;
        }

        try {
            Method method = value.getClass().getMethod("isEmpty");
            return (Boolean) method.invoke(value);
        } catch (Exception e) {
            //do nothing
        }
        return false;
    }

    /**
     * "undefined" must match exactly, while "null" matches in any case, e.g. "NULL".
     */
    public static Boolean isEmptyOrUndefined(String stringValue) {
        return isEmpty(stringValue)
                || "undefined".equals(stringValue)
                || "null".equalsIgnoreCase(stringValue);
    }

    public static Boolean isInteger(Object value) {
        return checkType(value, Integer.class);
    }

    /**
     * Exactly one null gives false without comparing; two nulls reach compare and give 0, so
     * isLess(null, null) is false while isLessOrEqual(null, null) is true.
     */
    public static <T> Boolean isLess(Comparable<T> val1, Comparable<T> val2) {
        return checkAnyNotNull(val1, val2).orElseGet(() ->
                compare(val1, val2) < 0);
    }

    /**
     * Uses only the sign of CalendarUtils.comparePeriod, as do the other Period overloads below.
     */
    public static boolean isLess(Period val1, Period val2) {
        int compareResult = CalendarUtils.comparePeriod(val1, val2);
        return compareResult < 0;
    }

    public static <T> Boolean isLessOrEqual(Comparable<T> val1, Comparable<T> val2) {
        return checkAnyNotNull(val1, val2).orElseGet(() ->
                compare(val1, val2) <= 0);
    }

    public static boolean isLessOrEqual(Period val1, Period val2) {
        int compareResult = CalendarUtils.comparePeriod(val1, val2);
        return compareResult <= 0;
    }

    public static <T> Boolean isMore(Comparable<T> val1, Comparable<T> val2) {
        return checkAnyNotNull(val1, val2).orElseGet(() ->
                compare(val1, val2) > 0);
    }

    public static Boolean isMore(Period val1, Period val2) {
        int compareResult = CalendarUtils.comparePeriod(val1, val2);
        return compareResult > 0;
    }

    public static <T> Boolean isMoreOrEqual(Comparable<T> val1, Comparable<T> val2) {
        return checkAnyNotNull(val1, val2).orElseGet(() ->
                compare(val1, val2) >= 0);
    }

    public static Boolean isMoreOrEqual(Period val1, Period val2) {
        int compareResult = CalendarUtils.comparePeriod(val1, val2);
        return compareResult >= 0;
    }

    /**
     * Two nulls are the same and one null is not; two EntityDTO values are compared with isEquals
     * rather than equals.
     */
    public static <T> Boolean isSame(T val1, T val2) {
        if (val1 == null && val2 == null) {
            return true;
        }
        if (val1 == null || val2 == null) {
            return false;
        }
        if (val1 instanceof EntityDTO && val2 instanceof EntityDTO) {
            return ((EntityDTO) val1).isEquals((EntityDTO) val2);
        }
        return val1.equals(val2);
    }

    /**
     * The type name is resolved to a SystemDataType, and both values are passed through
     * CastUtils.toType with that type before the plain isSame check.
     */
    public static <T> Boolean isSame(T val1, T val2, String comparingType) {
        SystemDataType dataType = SystemDataType.fromString(comparingType);
        return isSame(CastUtils.toType(val1, dataType), CastUtils.toType(val2, dataType));
    }

    public static <T> Boolean isSame(T val1, T val2, SystemDataType dataType) {
        return isSame(CastUtils.toType(val1, dataType), CastUtils.toType(val2, dataType));
    }

    /**
     * Any two empty values count as equal, so null matches "" and an empty list; non-empty values
     * use equals, not the EntityDTO isEquals rule.
     */
    public static <T> Boolean isSameEmpty(T val1, T val2) {
        if (isEmpty(val1) && isEmpty(val2)) {
            return true;
        }

        if (isEmpty(val1) || isEmpty(val2)) {
            return false;
        }

        return val1.equals(val2);
    }

    public static Boolean isString(Object value) {
        return checkType(value, String.class);
    }

    public static Boolean isTimestamp(Object value) {
        return checkType(value, Timestamp.class);
    }

    /**
     * Falls back only on null, e.g. nullSub("", "x") returns "".
     */
    public static <T> T nullSub(T val1, T val2) {
        return val1 != null ? val1 : val2;
    }

    /**
     * Falls back on any isEmpty value, e.g. emptySub("", "x") returns "x".
     */
    public static <T> T emptySub(T val1, T val2) {

        return !CommonUtils.isEmpty(val1) ? val1 : val2;
    }

    public static void printStackTrace() {
        // The exception is never thrown; it only captures the current call stack so it can be
        // printed to standard error.
        Exception e = new Exception();
        e.printStackTrace();
    }

    /**
     * ImmutableSet keeps the first occurrence of each element in encounter order, and the result
     * cannot be modified; Guava's immutable collections reject null elements, whereas a null
     * collection yields a new mutable ArrayList.
     */
    public static <T> List<T> removeDuplicates(Collection<T> inpCollection) {
        if (inpCollection == null) {
            return new ArrayList<>();
        }
        return ImmutableSet.copyOf(inpCollection).asList();
    }

    /**
     * @return true - если дубли есть, false - если нет
     */
    public static <T> boolean checkDuplicates(Collection<T> items) {
        // Equality follows equals and hashCode, and the scan stops at the first repeat; a null
        // items collection throws NullPointerException.
        Set<T> scannedItems = new HashSet<>();
        for (T item : items) {
            //Значит есть дубли
            if (scannedItems.contains(item)) {
                return true;
            }
            scannedItems.add(item);
        }
        return false;
    }

    /**
     * Returns an unmodifiable list in source order; null input gives an empty one.
     */
    public static <T> ImmutableList<T> removeNulls(Collection<T> inpCollection) {
        if (inpCollection == null) {
            return ImmutableList.copyOf(Collections.emptyList());
        }

        return ImmutableList.copyOf(Iterables.filter(inpCollection, Objects::nonNull));
    }

    /**
     * Drops everything isEmpty rejects, not only nulls, e.g. [null, "", "a", []] becomes ["a"].
     */
    public static <T> ImmutableList<T> removeEmptyItems(Collection<T> inpCollection) {
        if (inpCollection == null) {
            return ImmutableList.copyOf(Collections.emptyList());
        }

        return ImmutableList.copyOf(inpCollection.stream()
                .filter(v -> !isEmpty(v)).collect(Collectors.toList()));
    }

    /**
     * distinct keeps the first equal element in encounter order; the returned list is a new one
     * and the input is not changed.
     */
    public static <T> List<T> removeNullsAndDuplicates(Collection<T> inpCollection) {
        if (inpCollection == null || inpCollection.isEmpty()) {
            return new ArrayList<>();
        }

        return inpCollection.stream()
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Deduplicates on an "entityTypeId:id" key, with an empty type id written as "unknown", e.g.
     * two records of type 5 with id 10 both give "5:10" and only the first is kept. keys is a
     * List, so each lookup scans it linearly.
     */
    public static List<EntityDTO> removeNullsAndDuplicatesById(Collection<EntityDTO> recordList) {
        if (CommonUtils.isEmpty(recordList)) {
            return new ArrayList<>();
        }
        List<String> keys = new ArrayList<>();
        List<EntityDTO> resultList = new ArrayList<>();

        recordList.stream()
                .filter(r -> !CommonUtils.isEmpty(r))
                .forEach(r -> {
                    String key = CommonUtils.emptySub(r.getEntityTypeId(), "unknown") + ":" + r.getId();
                    if (!keys.contains(key)) {
                        keys.add(key);
                        resultList.add(r);
                    }
                });

        return resultList;
    }

    /**
     * The fieldName check runs after the empty-collection check, so a null fieldName only throws
     * when there are records to process.
     */
    public static List<EntityDTO> removeNullsAndDuplicatesByField(Collection<EntityDTO> recordList, String fieldName) {
        if (CommonUtils.isEmpty(recordList)) {
            return new ArrayList<>();
        }
        if (fieldName == null) {
            throw new IllegalArgumentException("removeNullsAndDuplicatesByField fieldName can't be null, or use removeNullsAndDuplicatesById method");
        }
        List<String> keys = new ArrayList<>();
        List<EntityDTO> resultList = new ArrayList<>();

        recordList.stream()
                .filter(r -> !CommonUtils.isEmpty(r))
                .forEach(r -> {
                    // The key uses the field's string form, so values whose getAsString output
                    // matches are treated as duplicates.
                    String key = CommonUtils.emptySub(r.getEntityTypeId(), "unknown") + ":" + r.getAsString(fieldName);
                    if (!keys.contains(key)) {
                        keys.add(key);
                        resultList.add(r);
                    }
                });

        return resultList;
    }

    /**
     * Plain literal replacement of every occurrence; any null argument returns inpStr untouched.
     */
    public static String replaceIfNotNull(String inpStr, String fromStr, String toStr) {
        if (inpStr == null || fromStr == null || toStr == null) {
            return inpStr;
        }
        return inpStr.replace(fromStr, toStr);
    }

    /**
     * fromStr is a regular expression and toStr is a replacement pattern, so "$" and "\" in toStr
     * have special meaning.
     */
    public static String replaceAllIfNotNull(String inpStr, String fromStr, String toStr) {
        if (inpStr == null || fromStr == null || toStr == null) {
            return inpStr;
        }
        return inpStr.replaceAll(fromStr, toStr);
    }


    /**
     * These size overloads give 0 for null, so callers can compare sizes without a null check.
     */
    public static <T> int size(Collection<T> objArray) {
        return objArray != null ? objArray.size() : 0;
    }

    public static <T, V> int size(Map<T, V> inpMap) {
        return inpMap != null ? inpMap.size() : 0;
    }

    public static int size(String inpString) {
        return inpString != null ? inpString.length() : 0;
    }

    public static <T> int size(T[] inpArray) {
        return inpArray != null ? inpArray.length : 0;
    }

    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map) {
        return sortMapByValue(map, false);
    }

    /**
     * Returns a new LinkedHashMap whose iteration order is the sort order, e.g. {a=3, b=1, c=2}
     * gives b, c, a ascending and a, c, b descending; the input map is not modified, and a null
     * map throws NullPointerException.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map, boolean isDesc) {

        // Multiplying by -1 reverses the whole comparator, so null values sort first when
        // ascending and last when descending.
        int directionFactor = isDesc ? -1 : 1;
        List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        list.sort((o1, o2) -> {
            // Entries are ordered by compareTo on V, so numbers and dates compare as themselves. A null
            // value sorts first. List.sort is stable, so equal keys keep the map's iteration order.
            return (directionFactor * Comparator.nullsFirst(Comparator.<V>naturalOrder()).compare(o1.getValue(), o2.getValue()));
        });

        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Возвращает подстроку с указанного по указанный (не включая конечную позицию).
     * Если строка короче конечной позиции - возвращается исходная строка.
     */
    public static String substring(String inpString, Integer stPos, Integer fnPos) {
        if (inpString == null) {
            return null;
        }
        // Only the end position is checked, so "abc" with 1 and 5 returns the whole "abc" even
        // though stPos is 1; "abcdef" with 1 and 3 gives "bc". A null fnPos fails when unboxed,
        // and stPos above fnPos throws from String.substring.
        if (inpString.length() < fnPos) {
            return inpString;
        }
        return inpString.substring(stPos, fnPos);
    }

    /**
     * Приводит всю строку к нижнему регистру. СумСум - получится сумсум
     */
    public static String toLowerCase(String str) {
        if (str != null) {
            return str.toLowerCase();
        }
        return null;
    }

    public static String toUpperCase(String str) {
        if (str != null) {
            return str.toUpperCase();
        }
        return null;
    }

    /**
     * The system case is lower case, so this gives the same result as toLowerCase.
     */
    public static String toSystemCase(String str) {
        return toLowerCase(str);
    }

    /**
     * Keys are lower-cased into a new HashMap, so keys that differ only by case collapse into one
     * entry, with the value iterated last winning; the input's order is not kept.
     */
    public static Map<String, Object> toSystemCaseMap(Map<String, Object> inpMap) {
        Map<String, Object> resMap = new HashMap<>();
        if (inpMap != null) {
            inpMap.forEach((k, v) -> resMap.put(CommonUtils.toSystemCase(k), v));
        }
        return resMap;
    }

    /**
     * Возвращает произвольное целое число в диапозоне между переданными аргументами, включительно.
     */
    public static Integer randInteger(int min, int max) {
        // The bound is max - min + 1 so that max is reachable, e.g. 3 and 5 call nextInt(3),
        // giving 0 to 2, then add 3 to reach 3 to 5. If max is below min, or the range overflows
        // int, the bound is zero or negative and nextInt throws IllegalArgumentException.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Each position is picked independently and uniformly from characters, and a repeated
     * character is more likely to be drawn; an empty characters string makes nextInt(0) throw, and
     * a length of 0 returns "".
     */
    public static String randString(String characters, int length) {
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            text[i] = characters.charAt(random.nextInt(characters.length()));
        }
        return new String(text);
    }

    public static String randString(int length) {
        // 62 alphanumeric characters: the lower and upper case Latin letters and the ten digits.
        String characters = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        return randString(characters, length);
    }

    /**
     * Removes every element that isSame matches, not just the first, and modifies the caller's
     * collection in place, so it must support removal.
     */
    public static <T> void removeItem(Collection<T> inpCollection, T item) {
        if (CommonUtils.isEmpty(inpCollection)) {
            return;
        }
        inpCollection.removeIf(currentElement -> CommonUtils.isSame(currentElement, item));
    }

    public static <T> void removeItems(Collection<T> inpCollection, Collection<T> toRemove) {
        if (CommonUtils.isEmpty(inpCollection) || CommonUtils.isEmpty(toRemove)) {
            return;
        }

        // Makes one full removeIf pass over inpCollection for each element of toRemove.
        toRemove.forEach(item -> inpCollection.removeIf(currentElement -> CommonUtils.isSame(currentElement, item)));
    }

    /**
     * Membership uses toRemove.contains, so equals decides rather than isSame; duplicates in
     * fromArray are kept, e.g. [a, b, a, c] minus [a] gives [b, c]. The result is always a new
     * list.
     */
    public static <T> List<T> getArrayDiff(Collection<T> fromArray, Collection<T> toRemove) {
        if (isEmpty(fromArray)) {
            return new ArrayList<>();
        }

        if (isEmpty(toRemove)) {
            // Copies fromArray into a new list, so the caller never receives the input collection
            // itself.
            return Stream.of(fromArray)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        List<T> resultList = new ArrayList<>();
        for (T fromItem : fromArray) {
            if (!toRemove.contains(fromItem)) {
                resultList.add(fromItem);
            }
        }
        return resultList;
    }

    /**
     * The same result as getArrayDiff, except that membership ignores case through
     * containsIgnoreCase.
     */
    public static List<String> getArrayDiffIgnoreCase(Collection<String> fromArray, Collection<String> toRemove) {
        if (isEmpty(fromArray)) {
            return new ArrayList<>();
        }

        if (isEmpty(toRemove)) {
            return Stream.of(fromArray)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }

        List<String> resultList = new ArrayList<>();
        for (String fromItem : fromArray) {
            if (!containsIgnoreCase(toRemove, fromItem)) {
                resultList.add(fromItem);
            }
        }
        return resultList;
    }

    /**
     * Tries an exact contains first, which also covers a null item; otherwise each element is
     * lower-cased and compared ignoring case, and null elements never match.
     */
    public static boolean containsIgnoreCase(Collection<String> fromArray, String item) {
        if (isEmpty(fromArray)) {
            return false;
        }
        if (fromArray.contains(item)) {
            return true;
        }
        if (item == null) {
            return false;
        }

        return fromArray.stream()
                .map(CommonUtils::toSystemCase)
                .anyMatch(item::equalsIgnoreCase);
    }

    public static String trim(String toTrim) {
        if (toTrim == null) {
            return null;
        }
        return toTrim.trim();
    }

    /**
     * Разбивает строку на массив строк по заданному разделителю
     */
    public static List<String> split(String strToSplit, String sepChar) {
        List<String> result = new ArrayList<>();
        if (strToSplit != null) {
            result = Arrays.asList(strToSplit.split(sepChar));
        }
        return result;
    }

    public static <T> String join(Collection<T> collection, String joinChar) {
        return StringUtils.join(collection, joinChar);
    }

    public static int getPositiveHash(String str) {
        // Math.abs leaves Integer.MIN_VALUE negative, so that one hash is mapped to
        // Integer.MAX_VALUE to keep the result non-negative; a null string throws
        // NullPointerException.
        int hash = str.hashCode();
        return hash == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(hash);
    }

    public static String join(String[] sArray, String joinChar) {
        return StringUtils.join(sArray, joinChar);
    }

    public static String join(Object[] oArray, String joinChar) {
        return StringUtils.join(oArray, joinChar);
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }

        return s1.equalsIgnoreCase(s2);
    }

    /**
     * Returns the first constant whose name matches ignoring case; a null or unknown name ends in
     * an IllegalArgumentException that lists every valid name.
     */
    public static <T extends Enum<?>> T searchEnumItemByName(Class<T> enumClass, String name) {

        for (T item : enumClass.getEnumConstants()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }

        throw new IllegalArgumentException(enumClass.getSimpleName() + " with name " + name +
                " not found." +
                " Valid items: " + Arrays.stream(enumClass.getEnumConstants())
                .map(Enum::name).collect(Collectors.joining(", ")));

    }

    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        // Double.toString gives the shortest decimal form, so 2.675 rounds to 2.68, whereas new
        // BigDecimal(2.675) holds 2.67499... and would give 2.67. NaN or infinity makes the
        // BigDecimal constructor throw NumberFormatException.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static double round(double value, int places, String roundingModeName) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        BigDecimal bd = new BigDecimal(Double.toString(value));
        // The mode name is matched ignoring case, e.g. "half_even"; an unknown name throws
        // IllegalArgumentException, and UNNECESSARY throws ArithmeticException when digits would
        // be lost.
        bd = bd.setScale(places, searchEnumItemByName(RoundingMode.class, roundingModeName));
        return bd.doubleValue();
    }

    public static void moveHistory(Integer entityTypeId) {
        HistoryUtils.moveEntityTypeHistoryToIndividualHistoryTable(entityTypeId);
    }

    /**
     * Both bounds are inclusive, since "< 1" means at most 0, and a missing bound leaves that side
     * open, e.g. 5 with no lower bound and upper 5 is true, while 5 with bounds 1 and 4 is false.
     * A null value, or both bounds null, gives false.
     */
    public static Boolean checkInRange(Comparable val, Comparable lower, Comparable upper) {
        if (val == null || (lower == null && upper == null)) {
            return false;
        }
        if (lower == null) {
            return val.compareTo(upper) < 1;
        }
        if (upper != null) {
            return lower.compareTo(val) <= 0 && val.compareTo(upper) < 1;
        }
        return val.compareTo(lower) >= 0;
    }

    public static <T> T getOrThrowException(T value, String exceptionMessage) {
        // Only null fails, with a ValidationException; an empty string or collection passes.
        return Optional.ofNullable(value).orElseThrow(
                () -> new ValidationException(exceptionMessage));
    }

    /**
     * нормализуем наименование: каждый перевод строки, табуляцию и горизонтальный пробел
     * заменяем на обычный пробел и обрезаем пробелы по краям.
     * если строка null или пустая ("") - вернется та же строка
     *
     * @param name наименование
     * @return нормализованное наименование
     */
    public static String normalizeName(String name) {
        if (CommonUtils.isEmpty(name)) {
            return name;
        }
        // Each character is replaced separately and runs are not collapsed, so "a\t\tb" becomes "a
        // b" with two spaces; \h also covers horizontal whitespace such as the non-breaking space.
        return name.replaceAll("[\n\r\t\\h]", " ").trim();
    }

    public static <T> T[] addItemToArray(T[] baseArray, T newItem) {
        if (baseArray == null) {
            throw new IllegalArgumentException("addItemToArray: baseArray can't be null");
        }
        int size = baseArray.length;
        // Arrays.copyOf makes a new array one slot longer of the same component type, so callers
        // must use the returned array; the array passed in is not changed.
        baseArray = Arrays.copyOf(baseArray, size + 1);
        baseArray[size] = newItem;
        return baseArray;
    }

    /**
     * Сравниваем обе коллекции на равенство, но не учитываем порядок элементов коллекции.
     * null-элементы отбрасываются, остальные сортируются и сравниваются попарно через isSame.
     *
     * @return true - если обе коллекции null или их размеры равны и отсортированные элементы попарно совпадают.
     * highload - лучше не использовать, так как есть элемент сортировки
     */
    public static <T extends Comparable<? super T>> boolean compareCollectionsIgnoreOrder(Collection<T> collection1, Collection<T> collection2) {
        if (collection1 == null && collection2 == null) {
            return true;
        }

        // The first size check includes nulls, so [null, a] against [b, a] passes here but fails
        // below once nulls are dropped, while [null, a] against [a, null] ends as true.
        if (collection1 == null || collection2 == null || CommonUtils.size(collection1) != CommonUtils.size(collection2)) {
            return false;
        }

        List<T> copy1 = collection1.stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<T> copy2 = collection2.stream().filter(Objects::nonNull).collect(Collectors.toList());

        //если количество значений в обоих коллекциях не равно (за минусом null значений)
        if (CommonUtils.size(copy1) != CommonUtils.size(copy2)) {
            return false;
        }

        // Both lists are sorted copies, so the caller's collections keep their order, and
        // duplicates still count, e.g. [a, a, b] against [a, b, b] differs at the second position.
        Collections.sort(copy1);
        Collections.sort(copy2);

        //для каждого значения первой коллекции:
        for (int i = 0; i < copy1.size(); i++) {
            if (!CommonUtils.isSame(copy1.get(i), copy2.get(i))) {
                //если хотя бы один элемент не совпал
                return false;
            }
        }

        return true;
    }

    public static boolean startsWith(String mainString, String partialString) {
        // Null or empty on either side gives false before the String method runs, so
        // startsWith("abc", "") is false even though String.startsWith would return true.
        return checkAnyNotEmpty(mainString, partialString).orElseGet(() ->
                mainString.startsWith(partialString));
    }

    public static boolean contains(String mainString, String partialString) {
        return checkAnyNotEmpty(mainString, partialString).orElseGet(() ->
                mainString.contains(partialString));
    }

    public static boolean endsWith(String mainString, String partialString) {
        return checkAnyNotEmpty(mainString, partialString).orElseGet(() ->
                mainString.endsWith(partialString));
    }

    /**
     * @return false, если хотя бы одна из строк null или пустая;
     * пустой Optional, если обе строки не пустые
     */
    private static Optional<Boolean> checkAnyNotEmpty(String val1, String val2) {
        // The checks run in order: exactly one null gives false, both null gives false, and either
        // string empty gives false. Only when both strings are non-empty does an empty Optional
        // come back, telling the caller to compute the real answer. The isEmpty calls are reached
        // only after both null cases are settled, so they never see null.
        return Optional.of(checkAnyNotNull(val1, val2)).filter(Optional::isPresent)
                .orElseGet(() -> Optional.of(checkBothNotNull(val1, val2)).filter(Optional::isPresent)
                        .orElseGet(() -> {
                            if (val1.isEmpty() || val2.isEmpty()) {
                                return Optional.of(false);
                            }
                            return Optional.empty();
                        }));
    }

    private static <T> Optional<Boolean> checkAnyNotNull(Comparable<T> val1, Comparable<T> val2) {
        // Returns false only when exactly one argument is null; an empty Optional for two nulls or
        // two non-nulls leaves the decision to the caller.
        if (Objects.isNull(val1) && Objects.nonNull(val2) || Objects.isNull(val2) && Objects.nonNull(val1)) {
            return Optional.of(false);
        }

        return Optional.empty();
    }

    private static <T> Optional<Boolean> checkBothNotNull(Comparable<T> val1, Comparable<T> val2) {
        // Returns false only when both arguments are null, otherwise an empty Optional.
        if (Objects.isNull(val1) && Objects.isNull(val2)) {
            return Optional.of(false);
        }

        return Optional.empty();
    }

    public static boolean isSameFieldValues(EntityDTO entity1, EntityDTO entity2, Collection<String> fieldNames) {
        // Every named field must match under isSame; an empty fieldNames collection returns true,
        // and the first mismatch stops the loop.
        for (String fieldName : fieldNames) {
            if (!CommonUtils.isSame(entity1.get(fieldName), entity2.get(fieldName))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Копирует значение поля из нового родительского элемента в целевой, если старого родителя нет,
     * целевой элемент еще не сохранен или его значение совпадает со значением старого родителя.
     *
     * @param oldParentEntity - null или старый родительский элемент
     * @param newParentEntity - новый родительский элемент
     * @param targetEntity    - целевой элемент в котором надо измениить зависимое значение
     * @param fieldName       - зависимое значение
     */
    public static void copyFieldValueIfChanged(EntityDTO oldParentEntity, EntityDTO newParentEntity, EntityDTO targetEntity, String fieldName) {
        // oldParentEntity is tested first, so getAsString is never called on null; the values are
        // compared as strings. For example, if the old parent and the target both hold "A", the
        // target gets the new parent's value, while a saved target holding "B" is left as it is.
        if (oldParentEntity == null
                || CommonUtils.isSame(oldParentEntity.getAsString(fieldName), targetEntity.getAsString(fieldName))
                || targetEntity.getId() == null) {
            targetEntity.set(fieldName, newParentEntity.get(fieldName));
        }
    }

    /**
     * Подсчет непересекающихся вхождений подстроки в строке без учета регистра.
     * @param input входная строка в которой ищем
     * @param target искомая строка
     * @return количество входжений target в input
     */
    public static int countOccurrences(String input, String target) {
        if (isEmpty(input) || isEmpty(target)) {
            return 0;
        }

        // Lower-casing both strings first is what makes the search case-insensitive.
        input = input.toLowerCase();
        target = target.toLowerCase();
        int count = 0;
        int index = 0;

        // Ищем целевую строку во входной строке
        while ((index = input.indexOf(target, index)) != -1) {
            count++;
            // Skipping the full target length stops overlapping matches from counting, e.g. "aaaa"
            // contains "aa" twice, not three times.
            index += target.length();
        }

        return count;
    }
}
