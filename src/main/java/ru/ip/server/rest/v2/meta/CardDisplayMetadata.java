/*
 * Adds the icon field name and the search form definition of a card display to the shared display
 * metadata. Both are copied from the DisplayDescription at construction, and the no-argument
 * constructor leaves them null.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

public class CardDisplayMetadata extends DisplayMetadata {

    private String iconField;
    private String searchFormDefinition;

    CardDisplayMetadata() {}

    public CardDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);

        iconField = displayDescription.getIconField();
        searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
    }

    public String getIconField() {
        return iconField;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }
}
