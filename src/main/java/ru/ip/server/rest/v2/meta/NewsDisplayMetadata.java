/*
 * Display metadata for a news display, which adds the news feed id to the base fields.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

/**
 * News Display Metadata
 *
 */
public class NewsDisplayMetadata extends DisplayMetadata {
	
	private Integer newsFeedId;

	public NewsDisplayMetadata(DisplayDescription dd, DisplayMetadataMode metadataMode) {
		super(dd, metadataMode);
		// The feed id is copied in every metadata mode, not only in FULL.
		this.newsFeedId = dd.getNewsFeedId();
	}
	
	public Integer getNewsFeedId() {
		return newsFeedId;
	}
}
