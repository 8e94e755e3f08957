package ru.ip.server.workspace;

/**
 * Статус заявки на рабочее пространство (системный список WorkspaceRequestStatus).
 */
public enum WorkspaceRequestStatus {
    NEW,
    APPROVED,
    REJECTED
}
