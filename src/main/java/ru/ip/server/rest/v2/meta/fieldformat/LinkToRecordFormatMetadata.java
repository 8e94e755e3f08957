/*
 * Adds to the default metadata the field format's flag for opening the linked record in a new tab.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class LinkToRecordFormatMetadata extends DefaultFormatMetadata {

    Boolean inNewTab;

    public LinkToRecordFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);

        inNewTab = fieldFormat.getInNewTab();
    }

    public Boolean getInNewTab() {
        return inNewTab;
    }
}
