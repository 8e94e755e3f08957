/*
 * Read-only view of one display access map record, built from an EntityDTO's displayId,
 * accessObject, accessObjectSn and accessCalculation fields. The access object text is parsed by
 * AccessObjectType.fromString, so an unrecognized value makes the constructor throw
 * IllegalArgumentException.
 */
package ru.ip.server.access;

import ru.ip.server.entity.EntityDTO;

public class DisplayAccessEntry {
    private final Integer id;
    private final Integer displayId;
    private final AccessObjectType accessObjectType;
    /**
     * Short name of the user or access group for USER and ACCESS_GROUP entries, compared with the
     * user's short name or used to load the group.
     */
    private final String accessObjectSn;
    private final String accessCalculation;

    public DisplayAccessEntry(EntityDTO displayAccessMapDTO) {
        this.id = displayAccessMapDTO.getId();
        this.displayId = displayAccessMapDTO.getAsInteger("displayId");
        this.accessObjectType = AccessObjectType.fromString(displayAccessMapDTO.getAsString("accessObject"));
        this.accessObjectSn = displayAccessMapDTO.getAsString("accessObjectSn");
        this.accessCalculation = displayAccessMapDTO.getAsString("accessCalculation");
    }

    public Integer getId() {
        return id;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public AccessObjectType getAccessObjectType() {
        return accessObjectType;
    }

    public String getAccessObjectSn() {
        return accessObjectSn;
    }

    public String getAccessCalculation() {
        return accessCalculation;
    }
}
