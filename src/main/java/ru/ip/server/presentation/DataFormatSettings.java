/*
 * Carries the patterns used to render values, covering dates, times and numbers, plus flags for
 * boolean wording and thousands grouping. Instances come from static factories that start from a
 * preset user or server profile and adjust single fields. formatValue hands the instance to
 * DataFormatUtils.
 */
package ru.ip.server.presentation;

import java.util.Optional;

import ru.ip.server.exception.ServerException;

public class DataFormatSettings {
    private String dateTimeFormat;
    private String dateFormat;
    private String timeFormat;
    private String doubleFormat;
    private String integerFormat;
    private String longFormat;
    private Boolean formatBoolean = true;
    private Boolean separateThousands = false;

    private DataFormatSettings() {
    }

    public DataFormatSettings(Integer userId) {
        throw new ServerException("Implement DataFormatSettings for userId!!!!");
    }

    /**
     * Same as the user profile, except that date-times are shown without seconds.
     */
    public static DataFormatSettings getDateValidationFormatSettings() {
        DataFormatSettings fs = DataFormatSettings.getDefaultUserFormatSettings();
        fs.dateTimeFormat = "dd/MM/yyyy HH:mm";
        return fs;
    }

    /**
     * Null arguments keep the user-profile values. decimalPlaces below 1 gives the pattern "#".
     * Otherwise the pattern is "0." followed by that many zeros, so 2 gives "0.00" and prints
     * exactly two decimals.
     */
    public static DataFormatSettings getCustomFormatSettings(Boolean separateThousands, Integer decimalPlaces) {
        DataFormatSettings customFS = DataFormatSettings.getDefaultUserFormatSettings();
        customFS.separateThousands = Optional.ofNullable(separateThousands).orElse(customFS.separateThousands);
        customFS.doubleFormat = Optional.ofNullable(decimalPlaces)
                .map(places -> {
                    if (places < 1) return "#";
                    StringBuilder sb = new StringBuilder("0.");
                    for (int i = 0; i < places; i++) sb.append("0");
                    return sb.toString();
                }).orElse(customFS.doubleFormat);
        return customFS;
    }

    /**
     * Uses day-first dates, four fixed decimals and boolean wording on. separateThousands stays
     * false from its field initializer.
     */
    public static DataFormatSettings getDefaultUserFormatSettings() {
        DataFormatSettings fs = new DataFormatSettings();
        fs.dateTimeFormat = "dd/MM/yyyy HH:mm:ss";
        fs.dateFormat = "dd/MM/yyyy";
        fs.timeFormat = "HH:mm:ss";
        fs.doubleFormat = "0.0000";
        fs.integerFormat = "#";
        fs.longFormat = "#";
        fs.formatBoolean = true;
        return fs;
    }

    /**
     * Uses year-first dates with milliseconds and four fixed decimals, with boolean wording off.
     * Booleans therefore reach the plain-string fallback in DataFormatUtils.
     */
    public static DataFormatSettings getServerFormatSettings() {
        DataFormatSettings fs = new DataFormatSettings();
        fs.dateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        fs.dateFormat = "yyyy-MM-dd";
        fs.timeFormat = "HH:mm:ss";
        fs.doubleFormat = "0.0000";
        fs.integerFormat = "#";
        fs.longFormat = "#";
        fs.formatBoolean = false;
        return fs;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDoubleFormat() {
        return doubleFormat;
    }

    public String getIntegerFormat() {
        return integerFormat;
    }

    public String getLongFormat() {
        return longFormat;
    }

    public String formatValue(Object value) {
        return DataFormatUtils.formatValue(value, this);
    }

    public Boolean formatBoolean() {
        return formatBoolean;
    }

    public Boolean getSeparateThousands() {
        return separateThousands;
    }
}
