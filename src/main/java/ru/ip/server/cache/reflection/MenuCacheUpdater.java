/*
 * Evicts a MENU row from MenuItemCache by the row's id on update or delete; creation leaves the
 * cache as it is.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.MenuItemCache;
import ru.ip.server.entity.EntityDTO;

public final class MenuCacheUpdater extends CacheUpdaterClass {

    public MenuCacheUpdater() {
        super("MENU");
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        MenuItemCache.getInstance().remove(entity.getId());
    }

    @Override
    public void onDelete(EntityDTO entity) {
        MenuItemCache.getInstance().remove(entity.getId());
    }

}
