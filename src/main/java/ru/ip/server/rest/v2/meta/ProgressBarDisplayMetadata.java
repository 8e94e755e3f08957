/*
 * List display metadata extended with the absolute width type of a progress bar, copied in every
 * metadata mode after ListDisplayMetadata has done its work.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ProgressBarAbsWidthType;

/**
 * ProgressBarDisplay Metadata
 * 
 *
 */
public class ProgressBarDisplayMetadata extends ListDisplayMetadata {

	private ProgressBarAbsWidthType progressBarAbsWidthType;


	/**
	 * Chains implicitly to ListDisplayMetadata's package-private constructor and leaves the width
	 * type null.
	 */
	ProgressBarDisplayMetadata() {
		
	}

	public ProgressBarDisplayMetadata(DisplayDescription dd, DisplayMetadataMode metadataMode) {
		
		super(dd, metadataMode);
		progressBarAbsWidthType = dd.getProgressBarAbsWidthType();

	}


	public ProgressBarAbsWidthType getProgressBarAbsWidthType() {
		return progressBarAbsWidthType;
	}

}
