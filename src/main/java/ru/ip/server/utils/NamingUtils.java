package ru.ip.server.utils;

/**
 * Helpers for system names of tables and fields.
 */
public class NamingUtils {

    /**
     * Removes every character that matches the given regular expression. A null name stays null.
     */
    public static String removeUnsupportedChars(String name, String unsupportedCharsRegex) {
        if (name == null) {
            return null;
        }
        return name.replaceAll(unsupportedCharsRegex, "");
    }
}
