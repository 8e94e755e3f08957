package ru.ip.server.search.text;

/**
 * Kind of change a TextIndexQueue task applies to the text index.
 */
public enum TextIndexUpdateType {
    ADD, UPDATE, REMOVE;

    public String getName() {
        return name();
    }

    public static TextIndexUpdateType fromString(String name) {
        return valueOf(name.toUpperCase());
    }
}
