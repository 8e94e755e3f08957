/*
 * Mirrors ENTITYFIELD changes into three metadata caches: entity descriptions, history settings
 * and the field cache. Creation refreshes only the first two, update refreshes all three, and
 * deletion evicts the row's entry from all three.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.cache.EntityFieldCache;
import ru.ip.server.cache.HistorySettingsCache;
import ru.ip.server.entity.EntityDTO;

public final class EntityFieldCacheUpdater extends CacheUpdaterClass {

    public EntityFieldCacheUpdater() {
        super("ENTITYFIELD");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        EntityDescriptionCache.getInstance().refreshByEntity(entity);
        HistorySettingsCache.getInstance().refreshByEntity(entity);
    }

    /**
     * Update is the only event here that refreshes EntityFieldCache; creation does not reach it.
     */
    @Override
    public void onUpdate(EntityDTO entity) {
        EntityDescriptionCache.getInstance().refreshByEntity(entity);
        EntityFieldCache.getInstance().refreshByEntity(entity);
        HistorySettingsCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        EntityDescriptionCache.getInstance().removeByEntity(entity);
        HistorySettingsCache.getInstance().removeByEntity(entity);
        EntityFieldCache.getInstance().removeByEntity(entity);
    }
}
