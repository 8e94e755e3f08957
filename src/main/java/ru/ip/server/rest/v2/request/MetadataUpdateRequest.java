/*
 * Carries two form definition strings and a browser time zone offset for a metadata update, each
 * with a getter and a setter.
 */
package ru.ip.server.rest.v2.request;

public class MetadataUpdateRequest {
    /**
     * These two fields are public as well as having accessors, so other code can read and write
     * them directly. The private offset is an Integer and stays null if it is never set.
     */
    public String baseFormDefinition;
    public String searchFormDefinition;
    private Integer browserTimeZoneOffset;

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    public void setBaseFormDefinition(String baseFormDefinition) {
        this.baseFormDefinition = baseFormDefinition;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public void setSearchFormDefinition(String searchFormDefinition) {
        this.searchFormDefinition = searchFormDefinition;
    }

    public Integer getBrowserTimeZoneOffset() {
        return browserTimeZoneOffset;
    }

    public void setBrowserTimeZoneOffset(Integer browserTimeZoneOffset) {
        this.browserTimeZoneOffset = browserTimeZoneOffset;
    }
}
