/*
 * Adds a raw map of search fields to the shared options and builds from it a DisplaySearchFields
 * object for a given display id. That object is excluded from JSON and exists only after one of
 * the two build methods runs.
 */
package ru.ip.server.rest.v2.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import ru.ip.server.presentation.DisplaySearchFields;

public class DisplayBasedRequest extends DefaultRequest {
    private Map<String, Object> searchFields;
    @JsonIgnore
    private DisplaySearchFields displaySearchFields;

    public Map<String, Object> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(Map<String, Object> searchFields) {
        this.searchFields = searchFields;
    }

    public DisplaySearchFields getDisplaySearchFields() {
        return displaySearchFields;
    }

    /**
     * Builds the object only on the first call. Later calls keep it even if displayId or
     * searchFields have changed since, so call resetDisplaySearchFields to rebuild.
     */
    public void calculateDisplaySearchFields(Integer displayId) {
        if (displaySearchFields == null) {
            resetDisplaySearchFields(displayId);
        }
    }

    /**
     * Always replaces the cached object, using the current searchFields.
     */
    public void resetDisplaySearchFields(Integer displayId) {
        displaySearchFields = new DisplaySearchFields(displayId, searchFields);
    }
}
