/*
 * Reacts to any change in entityaccessmap rows by refreshing EntityAccessEntriesCache from the row
 * and then clearing EntityAccessCache completely; create, update and delete share this path.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityAccessCache;
import ru.ip.server.cache.EntityAccessEntriesCache;
import ru.ip.server.entity.EntityDTO;

public final class EntityAccessMapCacheUpdater extends CacheUpdaterClass {

    public EntityAccessMapCacheUpdater() {
        super("entityaccessmap");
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
        EntityAccessEntriesCache.getInstance().refreshByEntity(entity);
        // Cleared as a whole, not by the row's key, after the entries cache has been refreshed.
        EntityAccessCache.getInstance().invalidateAll();
    }
}
