/*
 * Holds the request options that the request types extending it share: two skip flags, a favorites
 * id and a map of environment variables, each starting with a non-null default.
 */
package ru.ip.server.rest.v2.request;

import java.util.HashMap;
import java.util.Map;

public class DefaultRequest {
    /**
     * The defaults are false, 0 and an empty map, so a body that omits these keys still gives
     * non-null values. The setters store whatever they get, including null.
     */
    private Boolean skipUserSettings = false;
    private Boolean skipDefaultFilters = false;
    private Integer favoritesId = 0;
    private Map<String, Object> envVars = new HashMap<>();

    public Boolean getSkipUserSettings() {
        return skipUserSettings;
    }

    public void setSkipUserSettings(Boolean skipUserSettings) {
        this.skipUserSettings = skipUserSettings;
    }

    public Boolean getSkipDefaultFilters() {
        return skipDefaultFilters;
    }

    public void setSkipDefaultFilters(Boolean skipDefaultFilters) {
        this.skipDefaultFilters = skipDefaultFilters;
    }

    public Integer getFavoritesId() {
        return favoritesId;
    }

    public void setFavoritesId(Integer favoritesId) {
        this.favoritesId = favoritesId;
    }

    public Map<String, Object> getEnvVars() {
        return envVars;
    }

    public void setEnvVars(Map<String, Object> envVars) {
        this.envVars = envVars;
    }
}
