/*
 * Keeps RoleCache in line with role rows: an update refreshes the row's entry, a deletion removes
 * it, and creation is ignored.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.RoleCache;
import ru.ip.server.entity.EntityDTO;

public final class RoleCacheUpdater extends CacheUpdaterClass {

    public RoleCacheUpdater() {
        super("role");
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        RoleCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        RoleCache.getInstance().removeByEntity(entity);
    }
}
