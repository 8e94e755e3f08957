/*
 * Parses human-readable memory sizes such as 512M or 2 GiB into a byte count and defines 1024- and
 * 1000-based unit constants.
 */
package ru.ip.server.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUnitUtils {
    public static final Long KB_IN_BYTES = 1024L;
    public static final Long MB_IN_BYTES = KB_IN_BYTES * KB_IN_BYTES;
    public static final Long GB_IN_BYTES = MB_IN_BYTES * KB_IN_BYTES;
    public static final Long TB_IN_BYTES = GB_IN_BYTES * KB_IN_BYTES;

    /**
     * This family is 1000-based, matching the parser's treatment of units that contain I.
     */
    public static final Long KIB_IN_BYTES = 1000L;
    public static final Long MIB_IN_BYTES = KIB_IN_BYTES * KIB_IN_BYTES;
    public static final Long GIB_IN_BYTES = MIB_IN_BYTES * KIB_IN_BYTES;
    public static final Long TIB_IN_BYTES = GIB_IN_BYTES * KIB_IN_BYTES;

    private DataUnitUtils() {
    }


    /**
     * Null or empty input returns -1; after spaces are removed, a plain number is returned as the
     * byte count unchanged.
     */
    public static long memoryStringToBytes(String memorySize) {
        if (memorySize == null || memorySize.isEmpty()) {
            return -1;
        }
        String memorySizeNoSpaces = memorySize.replace(" ", "");
        if (CastUtils.isNumberContent(memorySizeNoSpaces)) {
            return CastUtils.getLongValue(memorySizeNoSpaces);
        }
        Pattern pattern = Pattern.compile("^([+\\-]?\\d+)([a-zA-Z]{0,3})$");
        String units = "BKMGTPEZY";
        Matcher matcher = pattern.matcher(memorySizeNoSpaces);
        if (matcher.matches()) {
            long size = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2).toUpperCase();
            // units with an "I" are treated as decimal (1000-based)
            int bytesSize = unit.contains("I") ? 1000 : 1024;
            int power = units.indexOf(unit.charAt(0));
            if (power >= 0) {
                return CastUtils.getLongValue(size * Math.pow(bytesSize, power));
            }
        }
        // Reached when the format does not match or the first letter is outside units, e.g. 10X.
        throw new IllegalArgumentException("String '" + memorySize + "'  is not a memory size");
    }
}
