package ru.ip.server.office;

import ru.ip.server.common.SystemDataType;

/**
 * Describes how one table column is formatted: the field name, its data type and, for numeric
 * types, decimal places and thousands grouping.
 */
public class TableColumnProperties {
	private final String fieldName;
	private final SystemDataType fieldType;
	private final Integer decimalPlaces; 		// for numeric/float types
	private final Boolean separateThousands;	// for numeric/float types
	
	public TableColumnProperties(String fieldName, SystemDataType fieldType, Integer decimalPlaces,
			Boolean separateThousands) {
		super();
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.decimalPlaces = decimalPlaces;
		this.separateThousands = separateThousands;
	}

	/**
	 * This form leaves decimalPlaces and separateThousands null, so readers must treat null as
	 * "not set" rather than as zero or false.
	 */
	public TableColumnProperties(String fieldName, SystemDataType fieldType) {
		super();
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.decimalPlaces = null;
		this.separateThousands = null;
	}

	public String getFieldName() {
		return fieldName;
	}

	public SystemDataType getFieldType() {
		return fieldType;
	}

	public Integer getDecimalPlaces() {
		return decimalPlaces;
	}

	public Boolean getSeparateThousands() {
		return separateThousands;
	}
}
