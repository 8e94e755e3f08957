/*
 * Static entry points that ask the role-module and workspace-module caches to reload the entry for
 * a given ID.
 */
package ru.ip.server.security;

public class SecurityCacheUpdater {
    private SecurityCacheUpdater() {
    }
        
    public static void updateRoleModulesCache(Integer roleId) {
        RoleModulesCache.getInstance().refresh(roleId);
    }
    
    public static void updateWorkspaceModulesCache(Integer workspaceId) {
        WorkspaceModulesCache.getInstance().refresh(workspaceId);
    }
    
}
