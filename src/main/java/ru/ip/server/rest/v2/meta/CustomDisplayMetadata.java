/*
 * Adds only a search form definition to the shared display metadata, built through the superclass
 * constructor that takes a DisplayDescription and no metadata mode.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

public class CustomDisplayMetadata extends DisplayMetadata {

    private final String searchFormDefinition;

    public CustomDisplayMetadata(DisplayDescription displayDescription) {
        super(displayDescription);

        this.searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }
}
