/*
 * Rebuilds the role-module part of the security cache for the role a sys_rolemodule row belongs
 * to, on any create, update or delete, by passing the row's roleId to SecurityCacheUpdater.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SecurityCacheUpdater;

public final class RoleModuleCacheUpdater extends CacheUpdaterClass {
    public RoleModuleCacheUpdater() {
        super("sys_rolemodule");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        update(entity);
    }

    private void update(EntityDTO entity) {
        SecurityCacheUpdater.updateRoleModulesCache(entity.getAsInteger("roleId"));
    }
}
