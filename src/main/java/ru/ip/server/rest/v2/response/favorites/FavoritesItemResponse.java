/*
 * Describes one favourite as an immutable value: every field is final and set once by the
 * constructor, and the getters only read them back.
 */
package ru.ip.server.rest.v2.response.favorites;

/**
 * A user's favourite: the saved display settings, the display they belong to and its table and
 * view names.
 */
public class FavoritesItemResponse {
    private final Integer displayUserSettingsId;
    private final Integer displayId;
    private final String displayName;
    private final String tableName;
    private final String viewName;

    /**
     * Arguments are stored as given with no null check, so any of them may come back null from its
     * getter.
     */
    public FavoritesItemResponse(Integer displayUserSettingsId, Integer displayId, String displayName,
                                 String tableName, String viewName) {
        this.displayUserSettingsId = displayUserSettingsId;
        this.displayId = displayId;
        this.displayName = displayName;
        this.tableName = tableName;
        this.viewName = viewName;
    }

    public Integer getDisplayUserSettingsId() {
        return displayUserSettingsId;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getViewName() {
        return viewName;
    }
}
