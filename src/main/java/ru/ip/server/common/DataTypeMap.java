/*
 * Maps each SystemDataType to the Hibernate type name and the Java class name used for it, through
 * a fixed table built once when the class loads. VIRTUAL has no entry, so both lookups throw
 * IllegalArgumentException for it.
 */
package ru.ip.server.common;

import static ru.ip.server.common.SystemDataType.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class DataTypeMap {
	private static final Map<SystemDataType, HibernateJavaMapping> SYSTEM_TYPE_MAPPING = getDataTypeMap();

	private DataTypeMap() {
	}

	/**
	 * Builds a new unmodifiable map on every call. BOOLEAN is stored through Hibernate's numeric
	 * boolean type as an Integer, and TEXT as a String.
	 */
	public static Map<SystemDataType, HibernateJavaMapping> getDataTypeMap() {
		Map<SystemDataType, HibernateJavaMapping> tempMap = new HashMap<>();
		tempMap.put(BOOLEAN, new HibernateJavaMapping("org.hibernate.type.NumericBooleanType", "java.lang.Integer"));
		tempMap.put(STRING, new HibernateJavaMapping("java.lang.String"));
		tempMap.put(INTEGER, new HibernateJavaMapping("java.lang.Integer"));
		tempMap.put(DOUBLE, new HibernateJavaMapping("java.lang.Double"));
		tempMap.put(DATE, new HibernateJavaMapping("java.util.Date"));
		tempMap.put(DATETIME, new HibernateJavaMapping("java.sql.Timestamp"));
		tempMap.put(TIME, new HibernateJavaMapping("java.sql.Time"));
		tempMap.put(TEXT, new HibernateJavaMapping("org.hibernate.type.TextType", "java.lang.String"));
		tempMap.put(BIGINT, new HibernateJavaMapping("java.lang.Long"));

		return Collections.unmodifiableMap(tempMap);
	}

	public static String getHibernateType(SystemDataType sdt) {
		if (sdt == null) {
			throw new IllegalArgumentException("getHibernateType: systemDataType can't be null");
		}
		return Optional.ofNullable(SYSTEM_TYPE_MAPPING.get(sdt)).map(HibernateJavaMapping::getHibernateType).orElseThrow(() -> new IllegalArgumentException("Unknown systemDataType=" + sdt));
	}

	public static String getJavaType(SystemDataType sdt) {
		// Unlike getHibernateType, this method has no separate null check. A null key finds no
		// entry and so also throws, with the message Unknown systemDataType=null.
		return Optional.ofNullable(SYSTEM_TYPE_MAPPING.get(sdt)).map(HibernateJavaMapping::getJavaType).orElseThrow(() -> new IllegalArgumentException("Unknown systemDataType=" + sdt));
	}
}
