/*
 * Keeps entity-type rules cached: every create, update or delete of an entitytyperule row
 * refreshes EntityRuleCache, and also EntityRuleUICache when the row's eventid is a UI event per
 * EventType.isUIEvent.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityRuleCache;
import ru.ip.server.cache.EntityRuleUICache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.EventType;

public final class EntityRuleCacheUpdater extends CacheUpdaterClass {

    public EntityRuleCacheUpdater() {
        super("entitytyperule");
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

    private void update(EntityDTO entity) {
        EntityRuleCache.getInstance().refreshByEntity(entity);
        // Rows whose event is not a UI event skip the UI cache entirely.
        if (EventType.isUIEvent(entity.getAsInteger("eventid"))) {
            EntityRuleUICache.getInstance().refreshByEntity(entity);
        }
    }

}
