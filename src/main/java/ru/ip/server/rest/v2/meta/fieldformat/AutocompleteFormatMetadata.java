/*
 * Exposes a field format's autocomplete settings on top of linked-view metadata: the lookup
 * entity's id and name, the lookup field and its display field, and the add, drill-down and search
 * flags.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.SystemUtils;

public class AutocompleteFormatMetadata extends LinkedViewFormatMetadata {

    private final Integer linkedEntityTypeId;
    private final String linkedEntityName;
    private final String lookupField;
    private final String lookupFieldDisplay;
    private final Boolean canAdd;
    private final Boolean canDrillDown;
    private final Boolean isSearchable;

    public AutocompleteFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);

        linkedEntityTypeId = fieldFormat.getLookupEntityTypeId();
        linkedEntityName = fieldFormat.getLookupEntity();
        lookupField = fieldFormat.getLookupField();
        lookupFieldDisplay = fieldFormat.getLookupFieldDisplay();
        canAdd = fieldFormat.getCanAdd();
        canDrillDown = fieldFormat.getCanDrillDown();
        isSearchable = fieldFormat.getSearchable();

        // linkedDisplayId is filled by the superclass only when a lookup view name is set. Without
        // one, it falls back to the DETAILS display of the lookup entity type.
        if (linkedDisplayId == null) {
            linkedDisplayId = SystemUtils.getDisplaySettingsIdByEntityTypeId(fieldFormat.getLookupEntityTypeId(), ViewType.DETAILS);
        }
    }

    public Integer getLinkedEntityTypeId() {
        return linkedEntityTypeId;
    }

    public String getLinkedEntityName() {
        return linkedEntityName;
    }

    public String getLookupField() {
        return lookupField;
    }

    public String getLookupFieldDisplay() {
        return lookupFieldDisplay;
    }

    /**
     * Returns the same inherited field as the superclass getter, which already holds any fallback
     * value set in the constructor.
     */
    @Override
    public Integer getLinkedDisplayId() {
        return linkedDisplayId;
    }

    public Boolean getCanAdd() {
        return canAdd;
    }

    public Boolean getCanDrillDown() {
        return canDrillDown;
    }

    public Boolean getSearchable() {
        return isSearchable;
    }
}
