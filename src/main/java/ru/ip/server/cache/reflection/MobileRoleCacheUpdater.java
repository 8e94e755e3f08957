/*
 * Tracks sys_mobile_role rows in MobileRoleCache: updates refresh the row's entry, deletions
 * remove it, and creations are ignored.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.MobileRoleCache;
import ru.ip.server.entity.EntityDTO;

public final class MobileRoleCacheUpdater extends CacheUpdaterClass {

    public MobileRoleCacheUpdater() {
        super("sys_mobile_role");
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        MobileRoleCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        MobileRoleCache.getInstance().removeByEntity(entity);
    }
}
