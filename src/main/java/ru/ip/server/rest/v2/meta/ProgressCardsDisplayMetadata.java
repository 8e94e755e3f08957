/*
 * Describes progress cards: the date, progress, colour and sub-progress fields with their
 * captions, the details display reference, the header colour and the modal creation flag. The
 * constructor copies all of them from a DisplayDescription in every metadata mode and then
 * attaches the entity through CacheManager. Its descriptionField replaces the base class value
 * through the overridden getter.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

/**
 * Information about Progress Cards UI Component
 */
public class ProgressCardsDisplayMetadata extends DisplayMetadata{
	/**
	 * All fields are final, so each holds the value read in the constructor for the object's whole
	 * life.
	 */
	private final String dateDescription;
	private final String progressDescription;
	private final String progressField;
	private final String progressColorField;
	private final String subProgressDescription1;
	private final String subProgressDescription2;
	private final String subProgressDescription3;
	private final String dateField;
	private final String descriptionField;
	private final Integer detailsDisplayId;
	private final String detailsDisplayIdField;
	private final String headerColor;
    private final Boolean canCreateModal;
	
	/**
	 * The metadata mode is passed only to the base constructor, and this class copies its own
	 * fields regardless of it.
	 */
	public ProgressCardsDisplayMetadata(DisplayDescription dd,
			DisplayMetadataMode metadataMode) {
		super(dd, metadataMode);
		dateDescription = dd.getDateDescription();
		progressDescription = dd.getProgressDescription();
		progressField = dd.getProgressField();
		descriptionField = dd.getDescriptionField();
		progressColorField = dd.getProgressColorField();
		subProgressDescription1 = dd.getSubProgressDescription1();
		subProgressDescription2 = dd.getSubProgressDescription2();
		subProgressDescription3 = dd.getSubProgressDescription3();
		dateField = dd.getDateField();
		// Only the details display id and the name of its id field are kept. Unlike
		// ListDisplayMetadata, no detail view name is resolved from the cache.
		detailsDisplayId = dd.getDetailsDisplayId();
		detailsDisplayIdField = dd.getDetailsDisplayIdField();
		headerColor = dd.getHeaderColor();
        canCreateModal = dd.getCanCreateModal();
        // The entity is set with no check on the entity type id, so this relies on the cache
        // lookup accepting whatever id the description returns.
        setEntity(CacheManager.getInstance().getEntityDescription(dd.getEntityTypeId()), dd.getKeyField());

	}
	

	public String getDateDescription() {
		return dateDescription;
	}

	public String getProgressDescription() {
		return progressDescription;
	}

	public String getProgressField() {
		return progressField;
	}

	public String getProgressColorField() {
		return progressColorField;
	}

	public String getSubProgressDescription1() {
		return subProgressDescription1;
	}

	public String getSubProgressDescription2() {
		return subProgressDescription2;
	}

	public String getSubProgressDescription3() {
		return subProgressDescription3;
	}

	public String getDateField() {
		return dateField;
	}
	
	/**
	 * Description field name taken from the display description; overrides the one of {@link DisplayMetadata}
	 */
	@Override
	public String getDescriptionField() {
		return descriptionField;
	}

	public String getDetailsDisplayIdField() {
		return detailsDisplayIdField;
	}

	public Integer getDetailsDisplayId() {
		return detailsDisplayId;
	}

	public String getHeaderColor() {
		return headerColor;
	}


    /**
     * The Boolean wrapper can return null when the description gives no value.
     */
    public Boolean getCanCreateModal() {
        return canCreateModal;
    }
}
