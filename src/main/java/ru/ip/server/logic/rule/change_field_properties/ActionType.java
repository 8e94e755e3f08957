/*
 * Maps each field-property action a rule entry can name to the one-line JavaScript statement that
 * applies it to a field of `record`. Entries are looked up by their lowercase label or their
 * constant name, and each constant builds its statement from the field name. Only SET uses the
 * second argument.
 */
package ru.ip.server.logic.rule.change_field_properties;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public enum ActionType {
    /**
     * Each constant embeds the field name between single quotes, so for field `status` this yields
     * `record.setVisible('status', false);`.
     */
    INVISIBLE("invisible") {
        @Override
        public String getJavaScriptExpression(String fieldName, String ignored) {
            return "record.setVisible('" + fieldName + "', false);";
        }
    },
    VISIBLE("visible") {
        @Override
        public String getJavaScriptExpression(String fieldName, String ignored) {
            return "record.setVisible('" + fieldName + "', true);";
        }
    },
    REQUIRE("require") {
        @Override
        public String getJavaScriptExpression(String fieldName, String ignored) {
            return "record.setRequired('" + fieldName + "', true);";
        }
    },
    OPTIONAL("optional") {
        @Override
        public String getJavaScriptExpression(String fieldName, String ignored) {
            return "record.setRequired('" + fieldName + "', false);";
        }
    },
    EDITABLE("editable") {
        @Override
        public String getJavaScriptExpression(String fieldName, String ignored) {
            return "record.setEditable('" + fieldName + "', true);";
        }
    },
    NON_EDITABLE("non_editable") {
        @Override
        public String getJavaScriptExpression(String fieldName, String ignored) {
            return "record.setEditable('" + fieldName + "', false);";
        }
    },
    SET("set") {
        @Override
        public String getJavaScriptExpression(String fieldName, String valueExpression) {
            return "record.set('" + fieldName + "', " + valueExpression + ");";
        }
    };

    /**
     * Lowercase label accepted by `fromString` alongside the constant's own name.
     */
    final String name;

    ActionType(String name) {
        this.name = name;
    }

    /**
     * Passes null as the value, which only SET reads; on SET the concatenation would produce
     * `record.set('f', null);`.
     */
    public String getJavaScriptExpression(String fieldName) {
        return getJavaScriptExpression(fieldName, null);
    }

    public abstract String getJavaScriptExpression(String fieldName, String expression);

    /**
     * Matches case-insensitively on either the label or the constant name, so "non_editable" and
     * "NON_EDITABLE" both give NON_EDITABLE. A null or unknown input matches nothing and returns
     * empty.
     */
    public static Optional<ActionType> fromString(String inpType) {
        return Arrays.stream(values())
                .filter(Objects::nonNull)
                .filter(t -> t.name.equalsIgnoreCase(inpType) || t.name().equalsIgnoreCase(inpType))
                .findAny();
    }

}
