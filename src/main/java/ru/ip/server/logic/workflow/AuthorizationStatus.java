/*
 * Result of an access entry's vote check: authorized, still pending, or skipped.
 */
package ru.ip.server.logic.workflow;

public enum AuthorizationStatus {
    AUTHORIZED, PENDING, SKIP
}
