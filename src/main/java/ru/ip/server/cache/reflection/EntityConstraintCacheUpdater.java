/*
 * Refreshes EntityConstraintDescriptionCache from the changed row on update of an ENTITYCONSTRAINT
 * or ENTITYCONSTRAINTENTRY row; creation and deletion leave the cache alone.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.EntityConstraintDescriptionCache;
import ru.ip.server.entity.EntityDTO;

public final class EntityConstraintCacheUpdater extends CacheUpdaterClass {

    public EntityConstraintCacheUpdater() {
        // Both names go to the base class as one list, so the collector maps each of them to this
        // same instance.
        super(Stream.of("ENTITYCONSTRAINT", "ENTITYCONSTRAINTENTRY").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        EntityConstraintDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {}
}
