/*
 * Updates metadata caches on ENTITYTYPE changes: update refreshes entity descriptions and history
 * settings from the row, deletion evicts the row's entries from those two and from
 * EntityFieldCache, and creation does nothing.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.cache.EntityFieldCache;
import ru.ip.server.cache.HistorySettingsCache;
import ru.ip.server.entity.EntityDTO;

public final class EntityTypeCacheUpdater extends CacheUpdaterClass {

    public EntityTypeCacheUpdater() {
        super("ENTITYTYPE");
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        EntityDescriptionCache.getInstance().refreshByEntity(entity);
        HistorySettingsCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        EntityDescriptionCache.getInstance().removeByEntity(entity);
        HistorySettingsCache.getInstance().removeByEntity(entity);
        // Deleting a type also evicts from the field cache, which update leaves alone.
        EntityFieldCache.getInstance().removeByEntity(entity);
    }
}
