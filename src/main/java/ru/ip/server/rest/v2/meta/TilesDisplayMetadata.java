/*
 * Describes a tiles display. The icon field and detail-display field are copied in every metadata
 * mode, and a single ordering field is picked from the display's system order-by list.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Objects;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;

public class TilesDisplayMetadata extends DisplayMetadata {
    private final String iconField;
    private final String detailDisplayIdField;
    private String orderByField;

    public TilesDisplayMetadata(DisplayDescription displayDescription) {
        // Defaults the mode to FULL.
        this(displayDescription, DisplayMetadataMode.FULL);
    }

    public TilesDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        iconField = displayDescription.getIconField();
        detailDisplayIdField = displayDescription.getDetailsDisplayIdField();
        // Takes the first non-null entry of the order-by list; for example, [null, "name", "date"]
        // gives "name". An empty or all-null list leaves the field null.
        if (!CommonUtils.isEmpty(displayDescription.getSystemOrderByFields())) {
            orderByField = displayDescription.getSystemOrderByFields().stream()
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
        }
    }

    public String getIconField() {
        return iconField;
    }

    public String getDetailDisplayIdField() {
        return detailDisplayIdField;
    }

    public String getOrderByField() {
        return orderByField;
    }
}
