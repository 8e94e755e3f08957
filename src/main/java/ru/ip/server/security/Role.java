/*
 * Holds the fields of one role record, taken from an EntityDTO that is either passed in or fetched
 * by ID from the ROLE entity through QueryUtils. Both constructors go through setContents, which
 * leaves every field at its default when the DTO is empty, so isEmpty, meaning roleId is null,
 * tells callers that no record was found. Apart from the wrong-password message, fields are set
 * only at construction.
 */
package ru.ip.server.security;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class Role {

    private Integer roleId;
    private String displayName;
    private String shortName;
    private Integer defMenuId;
    private Integer navMenuId;
    private Integer workspaceId;
    private boolean isPortalAccessOnly;
    private String subsystemName;
    private Integer mobileRoleId;
    private String passwordComplexity;
    private String wrongPasswordMessage;
    
    public Role(Integer roleId) {
        // Loads the record by ID; if nothing comes back, the object stays empty and isEmpty
        // returns true.
        setContents(QueryUtils.getRecordById(EntityNameConstants.ROLE, roleId));
    }

    public Role(EntityDTO roleDTO) {
        setContents(roleDTO);
    }

    private void setContents(EntityDTO roleDTO) {
        // For an empty DTO all reference fields stay null and isPortalAccessOnly stays false.
        if (!CommonUtils.isEmpty(roleDTO)) {
            roleId = roleDTO.getKeyValue();
            displayName = roleDTO.getAsString("displayName");
            shortName = roleDTO.getAsString("shortName");
            defMenuId = roleDTO.getAsInteger("defMenuId");
            navMenuId = roleDTO.getAsInteger("navMenuId");
            workspaceId = roleDTO.getAsInteger("workspaceId");
            // false is the substitute value, so the primitive field gets false when the record
            // carries no value for the flag.
            isPortalAccessOnly = roleDTO.getAsBooleanNullSub("isPortalAccessOnly", false);
            subsystemName = roleDTO.getAsString("subsystemName");
            mobileRoleId = roleDTO.getAsInteger("mobileRoleId");
            passwordComplexity = roleDTO.getAsString("passwordComplexity");
            wrongPasswordMessage = roleDTO.getAsString("wrongPasswordMessage");
        }
    }

    public Integer getRoleId() {
        return roleId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public Integer getDefMenuId() {
        return defMenuId;
    }

    public Integer getNavMenuId() {
        return navMenuId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    /**
     * Returns a boxed Boolean that is true when no key was read, for example a Role built from an
     * empty DTO.
     */
    public Boolean isEmpty() {
        return roleId == null;
    }

    /**
     * When Role has portal access only, returns true
     *
     * @return Role has portal access only
     */
    public boolean isPortalAccessOnly() {
        return isPortalAccessOnly;
    }

    /**
     * Returns name of subsystem
     *
     * @return name of subsystem
     */
    public String getSubsystemName() {
        return subsystemName;
    }

    public Integer getMobileRoleId() {
        return mobileRoleId;
    }

    public String getPasswordComplexity() {
        return passwordComplexity;
    }

    public String getWrongPasswordMessage() {
        return wrongPasswordMessage;
    }

    /**
     * The only setter, so callers can replace the message after the role has been loaded.
     */
    public void setWrongPasswordMessage(String wrongPasswordMessage) {
        this.wrongPasswordMessage = wrongPasswordMessage;
    }
    
}
