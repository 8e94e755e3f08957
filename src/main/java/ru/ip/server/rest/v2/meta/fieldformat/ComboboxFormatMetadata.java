/*
 * Adds the field format's localized lookup map to the default metadata, flattened into a list of
 * strings.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class ComboboxFormatMetadata extends DefaultFormatMetadata {

    private final List<String> lookupList = new ArrayList<>();


    public ComboboxFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);

        // Each entry becomes key, "$>$>$", value, in the map's iteration order: for example 1=Yes
        // gives "1$>$>$Yes".
        fieldFormat.getLocalizedLookupMap().forEach((k, v) ->
                                                            lookupList.add(k + "$>$>$" + v));

    }

    public List<String> getLookupList() {
        return lookupList;
    }
}
