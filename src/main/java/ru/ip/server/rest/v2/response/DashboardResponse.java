/*
 * Response for a dashboard: its metadata is built from the dashboard description plus the caller's
 * parameters, and its access DTO from the description alone.
 */
package ru.ip.server.rest.v2.response;

import java.util.Map;

import ru.ip.server.report.DashboardDescription;
import ru.ip.server.rest.v2.meta.DashboardMetadata;
import ru.ip.server.rest.v2.meta.IMetadata;
import ru.ip.server.rest.v2.response.dto.AccessDTO;
import ru.ip.server.rest.v2.response.dto.DashboardAccessDTO;

public class DashboardResponse extends BaseServerResponse {
    IMetadata metadata;
    AccessDTO access;

    @SuppressWarnings("unused")
    public DashboardResponse(DashboardDescription dashboardDescription, Map<String, Object> dashboardParams) {
        this.metadata = new DashboardMetadata(dashboardDescription, dashboardParams);
        // Access depends only on the description, not on dashboardParams.
        this.access = new DashboardAccessDTO(dashboardDescription);

    }

    public IMetadata getMetadata() {
        return metadata;
    }

    public AccessDTO getAccess() {
        return access;
    }
}
