/*
 * Keeps EntityFieldAccessCache aligned with fieldaccessmap: created or updated rows are refreshed
 * into the cache, deleted rows have their entry removed.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityFieldAccessCache;
import ru.ip.server.entity.EntityDTO;

public final class FieldAccessMapCacheUpdater extends CacheUpdaterClass {

    public FieldAccessMapCacheUpdater() {
        super("fieldaccessmap");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        EntityFieldAccessCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        EntityFieldAccessCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        // Deletion evicts rather than refreshing from the deleted row.
        EntityFieldAccessCache.getInstance().removeByEntity(entity);
    }
}
