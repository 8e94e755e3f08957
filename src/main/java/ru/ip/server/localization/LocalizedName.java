/*
 * Immutable snapshot of one localized-name record: its key, language, table, internal name and
 * display text. The static lookups build the key with LocalizedNameSystemLogic and fetch the
 * record by short name. When no record is found they return the shared EMPTY instance, so they
 * never return null.
 */
package ru.ip.server.localization;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.LocalizedNameSystemLogic;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class LocalizedName {

    private final String shortName;
    private final String localization;
    private final String tableName;
    private final String internalName;
    private final String displayName;

    /**
     * Marker for "no record": its short name is "none" and every other field is null, so
     * getDisplayName on it returns null.
     */
    public static final LocalizedName EMPTY = new LocalizedName();

    /**
     * Reads the record's localization, tableName, internalName and display-name fields as strings.
     */
    public LocalizedName(EntityDTO localizationNameDTO) {
        shortName = localizationNameDTO.getShortName();
        localization = localizationNameDTO.getAsString("localization");
        tableName = localizationNameDTO.getAsString("tableName");
        internalName = localizationNameDTO.getAsString("internalName");
        displayName = localizationNameDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
    }

    private LocalizedName() {
        shortName = "none";
        localization = null;
        tableName = null;
        internalName = null;
        displayName = null;
    }

    public static LocalizedName getLocalizedName(String localization, String tableName, String internalName) {
        String shortNameToSearch = LocalizedNameSystemLogic.generateShortName(localization, tableName, internalName);
        return getLocalizedNameByShortName(shortNameToSearch);
    }

    public static LocalizedName getLocalizedNameByShortName(String shortNameToSearch) {
        EntityDTO localizationNameDTO = QueryUtils.getRecordByShortName("localizedName", shortNameToSearch);
        // Records that CommonUtils.isEmpty judges empty map to the shared EMPTY instance instead
        // of a new object.
        if (!CommonUtils.isEmpty(localizationNameDTO)) {
            return new LocalizedName(localizationNameDTO);
        }
        return EMPTY;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLocalization() {
        return localization;
    }

    public String getTableName() {
        return tableName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
