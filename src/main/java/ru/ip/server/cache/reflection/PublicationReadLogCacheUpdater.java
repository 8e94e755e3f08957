/*
 * Refreshes UnreadNewsCache from a PUBLICATIONREADLOG row on create or update; deleting a read-log
 * row does nothing. PublicationCacheUpdater clears this same cache when a publication is created.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.UnreadNewsCache;
import ru.ip.server.entity.EntityDTO;

public final class PublicationReadLogCacheUpdater extends CacheUpdaterClass {

    public PublicationReadLogCacheUpdater() {
        super("PUBLICATIONREADLOG");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        UnreadNewsCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        UnreadNewsCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {}

}
