package ru.ip.server.cache.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.ip.server.utils.CommonUtils;

class ReflectCacheUpdaterCollectorTest {

    /**
     * CacheUpdater looks tables up through toSystemCase, so updaters that name their tables in
     * upper or mixed case must be reachable under that form too.
     */
    @Test
    void collectsEveryUpdaterUnderItsSystemCaseTableName() {
        Map<String, CacheUpdaterClass> updaters = ReflectCacheUpdaterCollector.collectUpdaters();

        updaters.keySet().forEach(table -> assertEquals(CommonUtils.toSystemCase(table), table));
        assertInstanceOf(EntityButtonCacheUpdater.class, updaters.get("entitybutton"));
        assertInstanceOf(DisplayUserSettingsCacheUpdater.class, updaters.get("displayusersettings"));
        assertInstanceOf(RuleCacheUpdater.class, updaters.get("sys_rule_entry"));
        assertInstanceOf(EntityNotificationCacheUpdater.class, updaters.get("notificationrecipient"));
        assertEquals(40, updaters.size());
    }
}
