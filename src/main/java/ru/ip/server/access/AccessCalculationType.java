/*
 * Names the two ways an access value is obtained and parses text to a constant, ignoring case.
 */
package ru.ip.server.access;

public enum AccessCalculationType {
	FIELD,
	CODE;
	
	public static AccessCalculationType fromString(String impName) {
		// Null text maps to null, while unmatched non-null text throws IllegalArgumentException.
		if (impName == null) {
			return null;
		}
		for (AccessCalculationType item : AccessCalculationType.values()) {
			if (impName.equalsIgnoreCase(item.name())) {
				return item;
			}
		}
		throw new IllegalArgumentException("No AccessCalculationType with text " + impName + " found");
	}
}
