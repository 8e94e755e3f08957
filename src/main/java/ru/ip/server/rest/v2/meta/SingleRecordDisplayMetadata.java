/*
 * Describes a single-record form display. The read-only flag, section layout name and hide-id flag
 * are copied in every mode, while the entity description is attached only in FULL mode.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SectionsType;

public class SingleRecordDisplayMetadata extends DisplayMetadata {
    private final Boolean isReadOnlyForm;
    private final String sectionType;
    private final Boolean isHideId;

    public SingleRecordDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        isReadOnlyForm = displayDescription.getIsReadOnlyForm();
        // An absent sections type yields null rather than a string.
        sectionType = displayDescription.getSectionsType().map(SectionsType::toString)
                .orElse(null);
        isHideId = displayDescription.isHideId();
        if (metadataMode == DisplayMetadataMode.FULL) {
            // The entity type id goes to the cache without a null check, so FULL mode expects the
            // display to name an entity.
            setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()),
                    displayDescription.getKeyField());
        }
    }

    public Boolean getIsReadOnlyForm() {
        return isReadOnlyForm;
    }

    public String getSectionType() {
        return sectionType;
    }

    public Boolean getIsHideId() {
        return isHideId;
    }
}
