package ru.ip.server.cache.reflection;

import java.util.Arrays;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.DashboardDescriptionCache;
import ru.ip.server.cache.DashboardDescriptionIdCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Reloads a dashboard's cached description when its DashboardType row, one of its fields or one
 * of its displays changes; a changed or deleted dashboard also leaves the name-to-id cache.
 */
public class DashboardCacheUpdater extends CacheUpdaterClass {

    public DashboardCacheUpdater() {
        super(Arrays.asList(EntityNameConstants.DASHBOARDTYPE_NAME, EntityNameConstants.DASHBOARD_FIELD,
                EntityNameConstants.DASHBOARD_DISPLAY_RELATION));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        onUpdate(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        if (isDisplayRelation(entity)) {
            DashboardDescriptionCache.getInstance().refresh(entity.getAsInteger("dashboardId"));
        } else {
            DashboardDescriptionCache.getInstance().refreshByEntity(entity);
            if (EntityNameConstants.DASHBOARDTYPE_NAME.equalsIgnoreCase(entity.getTableName())) {
                DashboardDescriptionIdCache.getInstance().remove(entity.getKeyValue());
            }
        }
    }

    /**
     * A deleted display relation reloads its dashboard without it; a deleted dashboard or field
     * drops the dashboard's entry.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        if (isDisplayRelation(entity)) {
            onUpdate(entity);
            return;
        }
        DashboardDescriptionCache.getInstance().removeByEntity(entity);
        if (EntityNameConstants.DASHBOARDTYPE_NAME.equalsIgnoreCase(entity.getTableName())) {
            DashboardDescriptionIdCache.getInstance().removeByEntity(entity);
        }
    }

    private static boolean isDisplayRelation(EntityDTO entity) {
        return EntityNameConstants.DASHBOARD_DISPLAY_RELATION.equalsIgnoreCase(entity.getTableName());
    }
}
