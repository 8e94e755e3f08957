package ru.ip.server.rest.v2.response;

import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.meta.DisplayMetadata;

/**
 * Response with one object's values as contents, with the metadata of a display or an entity.
 */
public class SingleObjectResponse extends CommonRecordResponse {
    private Map<String, ?> contents;

    public SingleObjectResponse() {
    }

    public SingleObjectResponse(DisplayDescription displayDescription) {
        super(displayDescription);
    }

    /**
     * Built from the entity alone, so originDisplayId and entityMetadataVersion stay null.
     */
    public SingleObjectResponse(EntityDescription entityDescription) {
        this.metadata = new DisplayMetadata(entityDescription);
    }

    public Map<String, ?> getContents() {
        return contents;
    }

    public void setContents(Map<String, ?> contents) {
        this.contents = contents;
    }
}
