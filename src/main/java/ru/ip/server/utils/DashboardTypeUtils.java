/*
 * Hooks run after dashboard types or dashboard-display relations are saved: a saved dashboard type
 * is reloaded and updated again, and an added or updated relation rebuilds its dashboard's display
 * form.
 */
package ru.ip.server.utils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;

public class DashboardTypeUtils {

    private DashboardTypeUtils() {}

    public static void afterSaveDashboardType(Integer dashboardTypeId) {
        EntityDTO dashboardType = QueryUtils.getRecordById(EntityNameConstants.DASHBOARDTYPE, dashboardTypeId);
        // An id with no record is skipped without error.
        if(dashboardType!=null){
            dashboardType.doUpdate();
        }
    }
    public static void afterAddDashboardDisplayRelation(EntityDTO ddr) {
        FormUtils.updateDashboardDisplayForm(ddr.getAsInteger("dashboardId"));
    }
    public static void afterUpdateDashboardDisplayRelation(EntityDTO ddr) {
        FormUtils.updateDashboardDisplayForm(ddr.getAsInteger("dashboardId"));
    }
}
