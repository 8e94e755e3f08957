/*
 * Holds a read-only copy of a mobile role's id, names and first screen, taken once from an
 * EntityDTO.
 */
package ru.ip.server.security;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;

/**
 * TODO для каждого набора данных создавать свою модель
 */
public class MobileRole {
    private final Integer mobileRoleId;
    private final String shortName;
    private final String displayName;
    private final String internalName;

    private final String firstScreen;

    /**
     * All values are copied at construction, so later changes to the DTO are not seen. The
     * internal name and first screen are read by the fixed keys "internalName" and "first_screen".
     */
    public MobileRole(EntityDTO mobileRoleDTO) {
        this.mobileRoleId = mobileRoleDTO.getId();
        this.shortName = mobileRoleDTO.getShortName();
        this.displayName = mobileRoleDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        this.internalName = mobileRoleDTO.getAsString("internalName");
        this.firstScreen = mobileRoleDTO.getAsString("first_screen");
    }

    public Integer getMobileRoleId() {
        return mobileRoleId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getFirstScreen() {
        return firstScreen;
    }
}
