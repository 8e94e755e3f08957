/*
 * Refreshes NotificationCache from a notification row when that row is updated; creating or
 * deleting one leaves the cache untouched.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.NotificationCache;
import ru.ip.server.entity.EntityDTO;

public final class NotificationCacheUpdater extends CacheUpdaterClass {

    public NotificationCacheUpdater() {
        super("notification");
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        NotificationCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {}
}
