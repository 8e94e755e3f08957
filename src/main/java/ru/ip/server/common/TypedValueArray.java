/*
 * Holds a collection whose elements CastUtils converts to a single SystemDataType at construction,
 * with factory methods for string, integer and bigint arrays.
 */
package ru.ip.server.common;

import java.util.Collection;

import ru.ip.server.utils.CastUtils;

public class TypedValueArray extends TypedObject {

	private final Collection<?> values;

	/**
	 * Accepts any object and lets CastUtils turn it into a collection first, then hands off to the
	 * collection constructor.
	 */
	public TypedValueArray(SystemDataType dataType, Object value) {
		this(dataType, CastUtils.getObjectCollection(value));
	}

	public TypedValueArray(SystemDataType dataType, Collection<?> values) {
		super(dataType);
		this.values = CastUtils.toTypedBingingArray(values, dataType);
	}

	@Override
	public SystemDataType getDataType() {
		return dataType;
	}

	/**
	 * Returns the converted collection produced at construction, not the one passed in.
	 */
	public Collection<? extends Object> getValues() {
		return values;
	}


	public static TypedValueArray getStringArray(Collection<?> values) {
		return new TypedValueArray(SystemDataType.STRING, values);
	}

	public static TypedValueArray getIntegerArray(Collection<?> values) {
		return new TypedValueArray(SystemDataType.INTEGER, values);
	}

	public static TypedValueArray getBigintArray(Collection<?> values) {
		return new TypedValueArray(SystemDataType.BIGINT, values);
	}

	@Override
	public String toString() {
		return "TypedValueArray{" +
				"values=" + values +
				", dataType=" + dataType +
				'}';
	}
}
