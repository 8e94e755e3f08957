/*
 * Operations every workspace integration implements: login, process, logout and a connection test.
 */
package ru.ip.server.integration.workspace;

public interface WorkspaceIntegrationService {

    void login();

    void process();

    void logout();

    void testConnection();
}
