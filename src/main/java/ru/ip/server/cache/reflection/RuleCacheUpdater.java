/*
 * Covers both RULE and sys_rule_entry rows: creation refreshes RuleCache, update refreshes
 * RuleCache and ButtonCache, and deletion removes the row from RuleCache while still refreshing
 * ButtonCache from it.
 */
package ru.ip.server.cache.reflection;

import java.util.Arrays;

import ru.ip.server.cache.ButtonCache;
import ru.ip.server.cache.RuleCache;
import ru.ip.server.entity.EntityDTO;

public final class RuleCacheUpdater extends CacheUpdaterClass {

    public RuleCacheUpdater() {
        super(Arrays.asList("RULE", "sys_rule_entry"));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        RuleCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        RuleCache.getInstance().refreshByEntity(entity);
        ButtonCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        RuleCache.getInstance().removeByEntity(entity);
        // ButtonCache is refreshed, not evicted, even on deletion.
        ButtonCache.getInstance().refreshByEntity(entity);
    }
}
