/*
 * On update or deletion of a FIELDFORMAT row, refreshes or evicts that row in FieldFormatCache and
 * then clears all of VersionedEntityMetadataCache; creating a row changes no cache.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.FieldFormatCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.meta.cache.VersionedEntityMetadataCache;

public final class FieldFormatCacheUpdater extends CacheUpdaterClass {

    public FieldFormatCacheUpdater() {
        super("FIELDFORMAT");
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        FieldFormatCache.getInstance().refreshByEntity(entity);
        // Cleared as a whole, not by key, once the format cache has changed.
        VersionedEntityMetadataCache.getInstance().invalidateAll();
    }

    @Override
    public void onDelete(EntityDTO entity) {
        FieldFormatCache.getInstance().removeByEntity(entity);
        VersionedEntityMetadataCache.getInstance().invalidateAll();
    }
}
