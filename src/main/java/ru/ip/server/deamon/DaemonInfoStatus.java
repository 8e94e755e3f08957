/*
 * Status values written to and compared with a daemon record's status field.
 */
package ru.ip.server.deamon;

public enum DaemonInfoStatus {
    UP, DOWN
}
