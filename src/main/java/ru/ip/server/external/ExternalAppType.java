package ru.ip.server.external;

/**
 * External programs that the server runs as OS processes.
 */
public enum ExternalAppType {
    LIBRE_OFFICE
}
