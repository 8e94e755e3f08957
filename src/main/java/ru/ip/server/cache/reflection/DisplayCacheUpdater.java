package ru.ip.server.cache.reflection;

import java.util.Arrays;

import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.cache.DisplayDescriptionIdCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Reloads a display's cached description (and with it its API metadata) when the Display row or
 * one of the rows it is loaded with changes; DisplayDescriptionCache finds the owning display.
 */
public class DisplayCacheUpdater extends CacheUpdaterClass {

    private static final String DISPLAY = "Display";

    public DisplayCacheUpdater() {
        super(Arrays.asList(DISPLAY, "DisplaySearchField", "DisplayListAggregation", "sys_displaylistgrouping",
                "DisplayRelation", "DisplayRelationEntry"));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        onUpdate(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
        if (DISPLAY.equalsIgnoreCase(entity.getTableName())) {
            DisplayDescriptionIdCache.getInstance().refreshByEntity(entity);
        }
    }

    @Override
    public void onDelete(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().removeByEntity(entity);
        if (DISPLAY.equalsIgnoreCase(entity.getTableName())) {
            DisplayDescriptionIdCache.getInstance().removeByEntity(entity);
        }
    }
}
