/*
 * Adds the field format's regex to the default metadata, copied as given without compiling or
 * checking it.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class RegexFormatMetadata extends DefaultFormatMetadata {

    private final String regex;


    public RegexFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);

        regex = fieldFormat.getRegex();
    }

    public String getRegex() {
        return regex;
    }
}
