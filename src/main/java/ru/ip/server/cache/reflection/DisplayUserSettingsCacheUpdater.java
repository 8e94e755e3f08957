/*
 * Evicts the changed row's entry from DisplayUserSettingsCache whenever a DisplayUserSettings row
 * is created, updated or deleted, so no event reloads the cache here.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.DisplayUserSettingsCache;
import ru.ip.server.entity.EntityDTO;

public final class DisplayUserSettingsCacheUpdater extends CacheUpdaterClass {

    public DisplayUserSettingsCacheUpdater() {
        super("DisplayUserSettings");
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

    /**
     * Each event only evicts; the cache is not refreshed from the row's new values here.
     */
    private void update(EntityDTO entity) {
        DisplayUserSettingsCache.getInstance().removeByEntity(entity);
    }

}
