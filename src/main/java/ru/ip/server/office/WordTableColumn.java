package ru.ip.server.office;

import ru.ip.server.common.SystemDataType;

/**
 * Pairs a field name with its data type for one Word table column.
 */
public class WordTableColumn {
	String fieldName;
	SystemDataType fieldType;
	
	public WordTableColumn(String fieldName, SystemDataType fieldType) {
		super();
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public SystemDataType getFieldType() {
		return fieldType;
	}
}
