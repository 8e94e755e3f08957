/*
 * Shared base for record-style responses: display metadata, an access DTO, the originating display
 * id and the entity's metadata version. The fields are package-private so same-package subclasses
 * assign them directly; this class never sets access itself.
 */
package ru.ip.server.rest.v2.response;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.meta.DisplayMetadata;
import ru.ip.server.rest.v2.meta.DisplayMetadataFactory;
import ru.ip.server.rest.v2.meta.DisplayMetadataMode;
import ru.ip.server.rest.v2.meta.version.MetadataVersionDTO;
import ru.ip.server.rest.v2.meta.version.MetadataVersionUtils;
import ru.ip.server.rest.v2.response.dto.AccessDTO;

public class CommonRecordResponse extends BaseServerResponse {
    DisplayMetadata metadata;
    AccessDTO access;
    Integer originDisplayId;
    MetadataVersionDTO entityMetadataVersion;

    /**
     * Leaves every field null; subclasses using it fill only what they need.
     */
    CommonRecordResponse() {
    }

    /**
     * Metadata comes from the factory cache in FULL mode; the display id and entity type id of the
     * same description key the origin id and the version lookup.
     */
    CommonRecordResponse(DisplayDescription displayDescription) {
        this.metadata = DisplayMetadataFactory.getCachedMetadata(displayDescription, DisplayMetadataMode.FULL);
        this.originDisplayId = displayDescription.getDisplayId();
        this.entityMetadataVersion = new MetadataVersionDTO(MetadataVersionUtils.getEntityMetadataVersion(displayDescription.getEntityTypeId()));
    }

    public void setMetadata(DisplayMetadata iMetadata) {
        this.metadata = iMetadata;
    }

    public DisplayMetadata getMetadata() {
        return metadata;
    }

    public AccessDTO getAccess() {
        return access;
    }

    public Integer getOriginDisplayId() {
        return originDisplayId;
    }

    public void setOriginDisplayId(Integer originDisplayId) {
        this.originDisplayId = originDisplayId;
    }

    public MetadataVersionDTO getEntityMetadataVersion() {
        return entityMetadataVersion;
    }
}
