/*
 * Holds one search parameter of a display, read from a DisplaySearchField record either by key or
 * from a ready entity. setContents copies the columns, converts null flags to false, applies
 * DEFAULT_SORT_ORDER when no sort order is set, and works out the field type. Getters return these
 * stored values, while getFieldFormat and getDefaultValue compute theirs on each call.
 */
package ru.ip.server.presentation;

import java.util.Optional;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

public class SearchField {

	private static final Log log = Log.getLogger(SearchField.class.getName()); 
	
	/**
	 * Used when a record has no sortOrder, so unordered fields sort after fields numbered below
	 * 1000.
	 */
	public static final Integer DEFAULT_SORT_ORDER = 1000;
	public static final String SEARCH_FIELD_PREFIX = "@";

	private Integer searchFieldId;
	private Integer displayId;
	private String fieldName;
	private SystemDataType fieldType;
	private String displayName;
	private Integer fieldFormatId;
	
	private String defaultValue;
	private String defaultValueCalculation;
	private Boolean isArray;
	private Boolean isVisible;
	private Boolean isActive;
	private Boolean isReadOnly;
	private Boolean isRequired;
	private Integer sortOrder;
	private String shortName;
	private boolean isRecalculatable;
	
	public SearchField(Integer searchFieldId) {
		EntityDTO searchFieldDTO = QueryUtils.getRecordById("DisplaySearchField", searchFieldId);
		setContents(searchFieldDTO);
	}
	
	public SearchField(EntityDTO searchFieldDTO) {
		setContents(searchFieldDTO);
	}
	
	private void setContents(EntityDTO searchFieldDTO) {
		this.searchFieldId = searchFieldDTO.getKeyValue();
		this.displayId = searchFieldDTO.getAsInteger("displaySettingsId");
		// Stored in system case, matching the keys in DisplayUserSettings search values.
		this.fieldName = CommonUtils.toSystemCase(searchFieldDTO.getAsString("fieldName"));
		this.displayName = searchFieldDTO.getAsString("displayName");
		this.fieldFormatId = searchFieldDTO.getAsInteger("fieldFormatId");
		this.defaultValue = searchFieldDTO.getAsString("defaultValue");
		this.defaultValueCalculation = searchFieldDTO.getAsString("defaultValueCalculation");
		this.isActive = searchFieldDTO.isActive();
		this.isArray = searchFieldDTO.getAsBooleanNullSub("isArray", false);
		this.isVisible = searchFieldDTO.getAsBooleanNullSub("isVisible", false);
		this.isReadOnly = searchFieldDTO.getAsBooleanNullSub("isReadOnly", false);
		this.isRequired = searchFieldDTO.getAsBooleanNullSub("isRequired", false);
		this.sortOrder = CommonUtils.emptySub(searchFieldDTO.getAsInteger("sortOrder"), DEFAULT_SORT_ORDER);
		this.shortName = searchFieldDTO.getShortName();
		isRecalculatable = searchFieldDTO.getAsBooleanNullSub("isRecalculatable", false);
		// A missing fieldType text falls back to STRING.
		this.fieldType = Optional.ofNullable(searchFieldDTO.getAsString("fieldType"))
				.map(SystemDataType::fromString)
				.orElse(SystemDataType.STRING);
		// When a format is set, the format's data type replaces the stored fieldType; the stored
		// type is only passed to getSafeFieldFormat as a fallback.
		if(this.fieldFormatId != null) {
			FieldFormat fFormat = FieldFormatUtils.getSafeFieldFormat(fieldFormatId, this.fieldType, "SearchField " + searchFieldDTO.getId());
			this.fieldType = fFormat.getSystemDataType();
		}else {
			log.warn("fieldFormatId is null for searchField " + this.searchFieldId);
		}
	}
	
	public Boolean isArray() {
		// Returns false rather than null.
		return CommonUtils.emptySub(this.isArray, false);
	}
	
	public Boolean isActive() {
		return isActive;
	}
	
	public Boolean isVisible() {
		return isVisible;
	}
	
	public Boolean isReadOnly() {
		return isReadOnly;
	}
	
	public Boolean isRequired() {
		return isRequired;
	}

	public Integer getSearchFieldId() {
		return searchFieldId;
	}

	public Integer getDisplayId() {
		return displayId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public SystemDataType getFieldType() {
		return this.fieldType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getShortName() {
		return shortName;
	}

	public Integer getFieldFormatId() {
		return fieldFormatId;
	}

	public FieldFormat getFieldFormat() {
		// Looked up again on each call rather than kept from setContents.
		return FieldFormatUtils.getSafeFieldFormat(this.fieldFormatId, this.fieldType, "SearchField " + this.searchFieldId);
	}

	@Deprecated
	public Object getDefaultValue() {
		// Computed by DisplayDescriptionHelper from this field; getPlainDefaultValue returns the
		// raw stored text instead.
		return DisplayDescriptionHelper.getSearchFieldDefaultValue(this);
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public String getDefaultValueCalculation() {
		return defaultValueCalculation;
	}

	public String getPlainDefaultValue() {
		return defaultValue;
	}

	public boolean isRecalculatable() {
		return isRecalculatable;
	}

}
