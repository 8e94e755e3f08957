/*
 * Adds no fields of its own: global search is described only by what the DisplayMetadata
 * constructor takes from the description in the given mode.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

/**
 * Global Search Metadata
 *
 */
public class GlobalSearchDisplayMetadata extends DisplayMetadata {
	
	public GlobalSearchDisplayMetadata(DisplayDescription dd, DisplayMetadataMode metadataMode) {
		super(dd, metadataMode);
	}
	
}
