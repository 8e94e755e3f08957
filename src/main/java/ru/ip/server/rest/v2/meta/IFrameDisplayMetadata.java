/*
 * Display metadata for an embedded frame, which adds only the search form definition taken from
 * the description.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

/**
 * IFrame Display Metadata
 *
 */
public class IFrameDisplayMetadata extends DisplayMetadata {
	
	private final String searchFormDefinition;
	
	/**
	 * Uses the one-argument base constructor, so no metadata mode applies and the search form is
	 * copied every time.
	 */
	public IFrameDisplayMetadata(DisplayDescription dd) {
		super(dd);
		searchFormDefinition = dd.getSearchFormDefinitionTmp();
	}


	public String getSearchFormDefinition() {
		return searchFormDefinition;
	}

}
