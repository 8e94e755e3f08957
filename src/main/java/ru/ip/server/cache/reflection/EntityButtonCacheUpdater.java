/*
 * Refreshes EntityButtonCache from ENTITYBUTTON rows when they are created or updated; deleting a
 * row leaves the cache untouched.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityButtonCache;
import ru.ip.server.entity.EntityDTO;

public final class EntityButtonCacheUpdater extends CacheUpdaterClass {

    public EntityButtonCacheUpdater() {
        super("ENTITYBUTTON");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        EntityButtonCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        EntityButtonCache.getInstance().refreshByEntity(entity);
    }

    /**
     * Deletion does nothing here, so this class does not remove the deleted row's cache entry.
     */
    @Override
    public void onDelete(EntityDTO entity) {}
}
