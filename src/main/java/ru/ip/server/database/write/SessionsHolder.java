/*
 * Keeps one ProxyIPSession per workspace id for a single write that spans workspaces. Sessions for
 * the system workspace and the caller's context workspace are created up front. Callers fetch
 * sessions through getSessionByWorkspace or getSystemSession, then commit, roll back and close all
 * of them together.
 */
package ru.ip.server.database.write;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Holder for writers.
 * Used for complex service methods, when service workers with
 * tables from different workspaces.
 */
public class SessionsHolder {

    /**
     * Keyed by workspace id; after construction the system workspace entry is always present.
     */
    private final Map<Integer, IPSessionAdapter> workspaceToSessionMap;

    public SessionsHolder() {
        this.workspaceToSessionMap = new HashMap<>();
        // Skips the extra entry when the context workspace is the system one, so that id maps to
        // the single session put on the next line.
        if (Boolean.FALSE.equals(CommonUtils.isSame(Constants.SYSTEM_WORKSPACE_ID, ContextUtils.getWorkspaceId()))) {
            this.workspaceToSessionMap.put(ContextUtils.getWorkspaceId(), new ProxyIPSession(ContextUtils.getWorkspaceId()));
        }
        this.workspaceToSessionMap.put(Constants.SYSTEM_WORKSPACE_ID, new ProxyIPSession(Constants.SYSTEM_WORKSPACE_ID));
    }

    public IPSessionAdapter getSessionByWorkspace(int workspaceId) {
        IPSessionAdapter workspaceAdapter = this.workspaceToSessionMap.get(workspaceId);
        if (workspaceAdapter != null) {
            return workspaceAdapter;
        }

        // Only a caller in the system workspace may open sessions for other workspaces on demand,
        // and each new session is cached so later lookups reuse it.
        if (Constants.SYSTEM_WORKSPACE_ID.equals(ContextUtils.getWorkspaceId())) {
            workspaceAdapter = new ProxyIPSession(workspaceId);
            this.workspaceToSessionMap.put(workspaceId, workspaceAdapter);
            return workspaceAdapter;
        }

        throw new ServerException("Illegal workspaceId for SessionsHolder with workspaceIds: " + workspaceToSessionMap.keySet());
    }

    public IPSessionAdapter getSystemSession() {
        return this.workspaceToSessionMap.get(Constants.SYSTEM_WORKSPACE_ID);
    }

    /**
     * Commits the sessions one by one in map order; an exception from one stops the loop before
     * the remaining sessions are reached.
     */
    public void complexCommit() {
        this.workspaceToSessionMap.values().forEach(IPSessionAdapter::commit);
    }

    public void complexRollBack() {
        this.workspaceToSessionMap.values().forEach(IPSessionAdapter::rollback);
    }

    public void closeSessions() {
        this.workspaceToSessionMap.values().forEach(IPSessionAdapter::close);
    }
}
