/*
 * Enumerates the three constraint kinds and maps stored text to one of them by a case-insensitive
 * name match, throwing IllegalArgumentException when nothing matches.
 */
package ru.ip.server.database.table;

public enum ConstraintType {
    PRIMARY, UNIQUE, INDEX;

    /**
     * A null text equals no name, so it also ends in the exception.
     */
    public static ConstraintType fromString(String text) {
        for (ConstraintType item : ConstraintType.values()) {
            if (item.name().equalsIgnoreCase(text)) {
                return item;
            }
        }
        throw new IllegalArgumentException("No ConstraintType with text " + text + " found");
    }

    /**
     * @return string value of this enum
     */
    public String getName() { 
        return name(); 
    }
}
