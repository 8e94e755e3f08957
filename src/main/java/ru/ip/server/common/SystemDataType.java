/*
 * Lists the value types the server handles, converts type names and Java classes into them, and
 * tests for the number and string groups.
 */
package ru.ip.server.common;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public enum SystemDataType {
	INTEGER, DOUBLE, BOOLEAN, STRING, DATETIME, DATE, TIME, TEXT, VIRTUAL, BIGINT;

	public String getDataType() {
		return name();
	}

	/**
	 * Matching ignores case by upper-casing the input, so integer finds INTEGER. Null or an
	 * unknown name throws, with a message listing all ten names.
	 */
	public static SystemDataType fromString(String typeName) {
		if (typeName != null) {
			typeName = typeName.toUpperCase();
			for (SystemDataType systemFieldType : SystemDataType.values()) {
				if (typeName.equals(systemFieldType.getDataType())) {
					return systemFieldType;
				}
			}
		}
		throw new IllegalArgumentException("No SystemDataType with text " + typeName + " found. Try one of: " + Arrays.stream(SystemDataType.values()).map(SystemDataType::getDataType).collect(Collectors.joining(", ")));
	}

	/**
	 * Uses exact class identity except in the Number check, so Timestamp reaches DATETIME rather
	 * than DATE, and Short or BigDecimal fall to DOUBLE. Classes without a branch return null, and
	 * TEXT and VIRTUAL are never produced here.
	 */
	public static SystemDataType fromClass(Class clazz) {
		if (Integer.class == clazz) {
			return INTEGER;
		} else if (String.class == clazz) {
			return STRING;
		} else if (Long.class == clazz) {
			// must precede the generic Number check, otherwise Long falls into DOUBLE
			return BIGINT;
		} else if (Number.class.isAssignableFrom(clazz)) {
			return DOUBLE;
		} else if (Timestamp.class == clazz || DateTime.class == clazz || LocalDateTime.class == clazz || ZonedDateTime.class == clazz) {
			return DATETIME;
		} else if (Date.class == clazz || java.sql.Date.class == clazz) {
			return DATE;
		} else if (Time.class == clazz || LocalTime.class == clazz) {
			return TIME;
		} else if (Boolean.class == clazz) {
			return BOOLEAN;
		} else {
			return null;
		}
	}

	/**
	 * A null argument returns false, since the list contains no null.
	 */
	public static boolean isNumberFamily(SystemDataType systemDataType) {
		return Arrays.asList(INTEGER, BIGINT, DOUBLE).contains(systemDataType);
	}

	public static boolean isStringFamily(SystemDataType systemDataType) {
		return Arrays.asList(STRING, TEXT).contains(systemDataType);
	}
}
