package ru.ip.server;

import ru.ip.server.logging.Log;

/**
 * Версия сервера (совпадает с версией сборки в pom.xml).
 */
public final class VersionInfo {
    private static final Log log = Log.getLogger(VersionInfo.class);

    private static final String SHORT_VERSION = "1.0";
    private static final String FULL_VERSION = SHORT_VERSION + "-SNAPSHOT";

    private VersionInfo() {
    }

    public static String getShortVersion() {
        return SHORT_VERSION;
    }

    public static String getFullVersion() {
        return FULL_VERSION;
    }

    /**
     * Version with the Java runtime it runs on.
     */
    public static String getVersionInfo() {
        return FULL_VERSION + " (Java " + System.getProperty("java.version") + ")";
    }

    public static void printInfo() {
        log.INFO("Server version: " + getVersionInfo());
    }
}
