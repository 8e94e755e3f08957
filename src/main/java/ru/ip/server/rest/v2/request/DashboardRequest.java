/*
 * Carries a map of dashboard parameters read from the JSON key dashboardParams and hands it out
 * with an empty-map fallback.
 */
package ru.ip.server.rest.v2.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.utils.CommonUtils;

public class DashboardRequest {

    @JsonProperty("dashboardParams")
    private Map<String, Object> dashboardParams;

    /**
     * When the map is null or empty per CommonUtils.isEmpty, returns a fresh HashMap that is never
     * stored, so entries put into it are lost.
     */
    public Map<String, Object> getDashboardParamsOrDefault() {
        return CommonUtils.isEmpty(dashboardParams) ? new HashMap<>() : dashboardParams;
    }
}
