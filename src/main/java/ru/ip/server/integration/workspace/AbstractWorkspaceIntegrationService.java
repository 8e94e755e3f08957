package ru.ip.server.integration.workspace;

/**
 * Base of the workspace integration services: the workspace whose integration record built it.
 */
public abstract class AbstractWorkspaceIntegrationService implements WorkspaceIntegrationService {

    protected final Integer workspaceId;

    protected AbstractWorkspaceIntegrationService(Integer workspaceId) {
        this.workspaceId = workspaceId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }
}
