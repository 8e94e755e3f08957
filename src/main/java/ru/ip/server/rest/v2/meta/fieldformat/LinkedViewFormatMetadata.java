/*
 * Adds to the default metadata the view that a field format links to: its name, display id and
 * view type.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;

public class LinkedViewFormatMetadata extends DefaultFormatMetadata {

    /**
     * These fields are package-private and not final, so subclasses in this package can fill them
     * after this constructor.
     */
    String linkedViewName;
    Integer linkedDisplayId;
    ViewType linkedDisplayType;

    public LinkedViewFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);

        // With an empty lookup view name, all three fields stay null. A non-empty name is resolved
        // through CacheManager to its display description.
        if (!CommonUtils.isEmpty(fieldFormat.getLookupViewName())) {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.getLookupViewName());
            linkedViewName = fieldFormat.getLookupViewName();
            linkedDisplayId = displayDescription.getDisplayId();
            linkedDisplayType = displayDescription.getViewType();
        }

    }

    public String getLinkedViewName() {
        return linkedViewName;
    }

    public Integer getLinkedDisplayId() {
        return linkedDisplayId;
    }

    public ViewType getLinkedDisplayType() {
        return linkedDisplayType;
    }
}
