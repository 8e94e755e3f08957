/*
 * On update of a USER row, refreshes the user's UserCache entry and evicts the UserMenuCache entry
 * keyed by the row id; creation and deletion change no cache.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.UserCache;
import ru.ip.server.cache.UserMenuCache;
import ru.ip.server.entity.EntityDTO;

public final class UserCacheUpdater extends CacheUpdaterClass {

    public UserCacheUpdater() {
        super("USER");
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        UserCache.getInstance().refreshByEntity(entity);
        UserMenuCache.getInstance().remove(entity.getId());
    }

    @Override
    public void onDelete(EntityDTO entity) {}
}
