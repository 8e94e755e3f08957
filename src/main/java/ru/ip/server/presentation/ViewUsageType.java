/*
 * Names the two view usage kinds and parses them from text ignoring case, returning null for null
 * input and throwing IllegalArgumentException for unknown text.
 */
package ru.ip.server.presentation;

public enum ViewUsageType {

    DEFAULT("DEFAULT"),
    USER("USER");

    /**
     * Package-visible and not final, unlike ViewType's field.
     */
    String name;

    ViewUsageType(String name) {
        this.name = name;
    }

    public static ViewUsageType fromString(String text) {
        if (text != null) {
            for (ViewUsageType record : ViewUsageType.values()) {
                if (text.equalsIgnoreCase(record.name)) {
                    return record;
                }
            }
            throw new IllegalArgumentException("No ViewUsageType with text " + text + " found");
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
