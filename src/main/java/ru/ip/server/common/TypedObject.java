/*
 * Base for values that carry a SystemDataType, which is fixed at construction.
 */
package ru.ip.server.common;

public abstract class TypedObject {
	final SystemDataType dataType;

	protected TypedObject(SystemDataType dataType) {
		this.dataType = dataType;
	}

	public SystemDataType getDataType() {
		return dataType;
	}
}
