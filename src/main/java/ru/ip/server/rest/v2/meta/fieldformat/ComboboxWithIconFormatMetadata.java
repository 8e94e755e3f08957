/*
 * Adds to the combobox metadata the lookup map with icons, packed into a single string.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import java.util.stream.Collectors;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class ComboboxWithIconFormatMetadata extends ComboboxFormatMetadata {

    private final String lookupWithIcon;


    public ComboboxWithIconFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);

        // Entries are joined with "@#@": for example {a=x, b=y} gives "a$>$>$x@#@b$>$>$y". An
        // empty map gives an empty string.
        lookupWithIcon = fieldFormat.getLookupMapWithIcon().entrySet().stream()
                .map(e -> e.getKey() + "$>$>$" + e.getValue())
                .collect(Collectors.joining("@#@"));

    }

    public String getLookupWithIcon() {
        return lookupWithIcon;
    }
}
