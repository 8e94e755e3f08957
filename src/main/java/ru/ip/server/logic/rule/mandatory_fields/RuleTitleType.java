/*
 * Lists the two ways a mandatory-fields rule gets its dialog title, each with a lowercase code
 * that fromString matches and toString returns.
 */
package ru.ip.server.logic.rule.mandatory_fields;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public enum RuleTitleType {
    CONSTANT("constant"),
    CALCULATION("calculation");

    private final String type;

    RuleTitleType(String type) {
        this.type = type;
    }

    /**
     * Null or unmatched input gives an empty Optional, which MandatoryFieldsRule turns into
     * CONSTANT.
     */
    public static Optional<RuleTitleType> fromString(String type) {
        return Objects.isNull(type)
                ? Optional.empty()
                : Arrays.stream(RuleTitleType.values())
                .filter(t -> t.type.equalsIgnoreCase(type))
                .findAny();
    }

    @Override
    public String toString() {
        return type;
    }

}
