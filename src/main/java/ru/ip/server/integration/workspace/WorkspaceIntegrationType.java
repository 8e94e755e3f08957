/*
 * Integration kinds; the factory matches stored integrationType text against these names.
 */
package ru.ip.server.integration.workspace;

/**
 * Интеграции рабочих пространств.
 */
public enum WorkspaceIntegrationType {
    EMAIL_OUT, EMAIL_IN, TELEGRAM, EXPRESS
}
