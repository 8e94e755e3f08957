/*
 * Converts a display access setting between its text form and one of three constants; fromString
 * matches case-insensitively, returns null for null text and throws IllegalArgumentException for
 * unmatched text.
 */
package ru.ip.server.presentation;

public enum DisplayAccessType {
    ANY("ANY"),
    BY_MAP("BY_MAP"),
    DISABLED("DISABLED");

    String name;

    private DisplayAccessType(String inpName) {
        this.name = inpName;
    }

    public static DisplayAccessType fromString(String text) {
        if (text != null) {
            for (DisplayAccessType item : DisplayAccessType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No DisplayAccessType with text " + text + " found");
        }
        return null;
    }

    public String getName() {
        return name;
    }

}
