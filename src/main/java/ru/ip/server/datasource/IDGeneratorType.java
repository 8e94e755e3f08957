/*
 * Lists how primary key values are produced, either from a sequence or assigned, with lenient
 * parsing that falls back to SEQUENCE.
 */
package ru.ip.server.datasource;

public enum IDGeneratorType {
    SEQUENCE,
    ASSIGNED;


    @Override
    public String toString() {
        return this.name().toLowerCase();
    }

    /**
     * Matches constant names case-insensitively; null or unmatched text returns SEQUENCE instead
     * of failing.
     */
    public static IDGeneratorType fromString(final String name) {

        for (final IDGeneratorType item : IDGeneratorType.values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }

        return SEQUENCE;
    }
}
