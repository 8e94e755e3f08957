/*
 * Clears the whole UnreadNewsCache whenever a PUBLICATION row is created; updates and deletions of
 * publications change no cache here.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.UnreadNewsCache;
import ru.ip.server.entity.EntityDTO;

public final class PublicationCacheUpdater extends CacheUpdaterClass {

    public PublicationCacheUpdater() {
        super("PUBLICATION");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        // removeAll drops every entry, not only one keyed by this row.
        UnreadNewsCache.getInstance().removeAll();
    }

    @Override
    public void onUpdate(EntityDTO entity) {}

    @Override
    public void onDelete(EntityDTO entity) {}
}
