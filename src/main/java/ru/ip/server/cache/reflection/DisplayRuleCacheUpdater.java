/*
 * Keeps DisplayRuleUICache in step with sys_displayrule rows: creation, update and deletion all
 * run one private update that refreshes the cache from the changed row.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.DisplayRuleUICache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.EventType;

public final class DisplayRuleCacheUpdater extends CacheUpdaterClass {

    public DisplayRuleCacheUpdater() {
        super("sys_displayrule");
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
     * Deletion takes this same refresh path, so no entry is removed by key here.
     */
    private void update(EntityDTO entity) {
        DisplayRuleUICache.getInstance().refreshByEntity(entity);
        if (EventType.isUIEvent(entity.getAsInteger("eventid"))) {
            DisplayRuleUICache.getInstance().refreshByEntity(entity);
        }
    }

}
