/*
 * Adds nothing to the linked-view metadata; subview formats simply get their own type.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class SubviewFormatMetadata extends LinkedViewFormatMetadata {

    public SubviewFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);
    }

}
