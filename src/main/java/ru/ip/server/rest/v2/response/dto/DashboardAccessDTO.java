/*
 * Dashboard permissions: only the form-edit flag is computed, from the dashboard's workspace,
 * while create, update, delete and buttons stay null.
 */
package ru.ip.server.rest.v2.response.dto;

import ru.ip.server.report.DashboardDescription;

public class DashboardAccessDTO extends AccessDTO{
    public DashboardAccessDTO(DashboardDescription dashboardDescription) {
        calculateCanEditFormsFlag(dashboardDescription.getWorkspaceId());
    }
}
