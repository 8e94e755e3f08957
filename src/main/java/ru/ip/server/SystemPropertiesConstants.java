package ru.ip.server;

/**
 * Значения по умолчанию и границы параметров system.properties (в секундах).
 */
public final class SystemPropertiesConstants {

    /** dbQueryTimeout when the key is absent. */
    public static final Integer DB_QUERY_TIMEOUT_DEFAULT = 300;

    /** dbInactiveSessionTimeout when the key is absent. */
    public static final Long DB_INACTIVE_SESSION_TIMEOUT_DEFAULT = 3600L;
    public static final Long DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE = 300L;
    /** dbInactiveSessionTimeout for the value 0. */
    public static final Long DB_INACTIVE_SESSION_TIMEOUT_MAX_VALUE = 86400L;

    private SystemPropertiesConstants() {
    }
}
