/*
 * Refreshes DisplayDescriptionCache from any sys_hide_columns_buttons row that is created, updated
 * or deleted; all three events make the same refresh call, so deletion evicts nothing by key here.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.entity.EntityDTO;

public class HideColumnsButtonsCacheUpdater extends CacheUpdaterClass {

    public HideColumnsButtonsCacheUpdater() {
        super("sys_hide_columns_buttons");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
    }
}
