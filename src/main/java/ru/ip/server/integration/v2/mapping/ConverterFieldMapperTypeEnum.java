/*
 * Fixed set of field mapper kinds, each keyed by a lowercase name.
 */
package ru.ip.server.integration.v2.mapping;

import java.util.Arrays;
import java.util.Optional;

public enum ConverterFieldMapperTypeEnum {
    ARRAY("array"),
    DATE_MASK("date_mask"),
    VALUE("value"),
    KEY("key"),
    STRUCTURE("structure"),
    CODE("code");
    private final String name;

    /**
     * Case-insensitive lookup by key, so "Date_Mask" gives DATE_MASK; unknown or null input gives
     * an empty Optional, because equalsIgnoreCase returns false for null.
     */
    public static Optional<ConverterFieldMapperTypeEnum> fromString(String inpType) {
        return Arrays.stream(ConverterFieldMapperTypeEnum.values())
                .filter(t -> t.name.equalsIgnoreCase(inpType))
                .findAny();
    }

    ConverterFieldMapperTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
