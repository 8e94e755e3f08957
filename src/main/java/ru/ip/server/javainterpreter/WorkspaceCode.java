/*
 * Immutable pair of a workspace id and a piece of code, with equals and hashCode over both fields,
 * so it can serve as a map or cache key.
 */
package ru.ip.server.javainterpreter;

import java.util.Objects;

public class WorkspaceCode {
    private final Integer workspaceId;
    private final String code;

    public WorkspaceCode(Integer workspaceId, String code) {
        this.workspaceId = workspaceId;
        this.code = code;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkspaceCode that = (WorkspaceCode) o;
        // Equality requires both fields of this instance to be non-null, because equals is called
        // on them directly.
        return workspaceId.equals(that.workspaceId) &&
                code.equals(that.code);
    }

    @Override
    public int hashCode() {

        return Objects.hash(workspaceId, code);
    }
}
