/*
 * Holds one value that CastUtils converts to its declared SystemDataType at construction.
 */
package ru.ip.server.common;

import ru.ip.server.utils.CastUtils;

public class TypedValue extends TypedObject {

	private final Object value;

	public TypedValue(SystemDataType dataType, Object value) {
		super(dataType);
		this.value = CastUtils.toType(value, dataType);
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Infers the type from the runtime class. Null, or a class that fromClass does not know, gives
	 * a null data type.
	 */
	public static TypedValue valueOf(Object value) {
		if (value == null) {
			return new TypedValue(null, null);
		} else {
			return new TypedValue(SystemDataType.fromClass(value.getClass()), value);
		}
	}

	@Override
	public String toString() {
		return "TypedValue{" +
				"value=" + value +
				", dataType=" + dataType +
				'}';
	}
}
