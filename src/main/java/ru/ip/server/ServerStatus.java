package ru.ip.server;

/**
 * Состояние сервера (узла кластера).
 */
public enum ServerStatus {
    OFFLINE,
    STARTING,
    ONLINE,
    STOPPING
}
