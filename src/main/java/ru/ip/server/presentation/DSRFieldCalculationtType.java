/*
 * Enumerates the calculation kinds a dashboard-display relation entry can carry. Each constant's
 * text name equals its constant name.
 */
package ru.ip.server.presentation;

public enum DSRFieldCalculationtType {
    CONSTANT("CONSTANT"),
    PARENT_FIELD("PARENT_FIELD"),
    PARENT_QUERY_FIELD("PARENT_QUERY_FIELD"),
    CALCULATION("CALCULATION");

    String name;
    DSRFieldCalculationtType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for null text. Other text matches either the stored name or the constant name,
     * ignoring case, so "constant" gives CONSTANT. Any unmatched text throws
     * IllegalArgumentException.
     */
    public static DSRFieldCalculationtType fromString(String text) {
        if (text == null)
            return null;

        for (DSRFieldCalculationtType record : DSRFieldCalculationtType.values()) {
            if (text.equalsIgnoreCase(record.name) || text.equalsIgnoreCase(record.name())) {
                return record;
            }
        }
        throw new IllegalArgumentException("No DSRFieldCalculationtType with text " + text + " not found");
    }

}
