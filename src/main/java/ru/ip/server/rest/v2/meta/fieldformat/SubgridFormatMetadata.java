/*
 * Adds the lookup entity type's id and name to the linked-view metadata. There is no display
 * fallback, so linkedDisplayId stays null when no lookup view name is set.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class SubgridFormatMetadata extends LinkedViewFormatMetadata {

    private final Integer linkedEntityTypeId;
    private final String linkedEntityName;

    public SubgridFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);

        linkedEntityTypeId = fieldFormat.getLookupEntityTypeId();
        linkedEntityName = fieldFormat.getLookupEntity();
    }

    public Integer getLinkedEntityTypeId() {
        return linkedEntityTypeId;
    }

    public String getLinkedEntityName() {
        return linkedEntityName;
    }
}
