/*
 * Adds a search form definition to base display metadata, taken in both modes, and in FULL mode
 * also attaches entity metadata for the display's entity type.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

public class GaugeDisplayMetadata extends DisplayMetadata {

    private final String searchFormDefinition;

    public GaugeDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        this.searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
        if (metadataMode == DisplayMetadataMode.FULL) {
            setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
        }
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }
}
