/*
 * Picks the format-metadata class that matches a field format's widget type and constructs it from
 * that format. Each listed widget type gets its own class. Every other type, including a null
 * widget type, gets DefaultFormatMetadata, because equals on a constant returns false for null.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.rest.v2.meta.fieldformat.AutocompleteFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.ButtonFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.ComboboxFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.ComboboxWithIconFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.DefaultFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.FieldFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.LinkToRecordFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.RegexFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.SubgridFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.SubviewFormatMetadata;

public class FieldFormatMetadataFactory {

    private FieldFormatMetadataFactory() {
    }

    /**
     * Checks run in order against constants with equals, and the first match decides; a new widget
     * class needs its own check placed before the default return.
     */
    public static FieldFormatMetadata getMetadata(FieldFormat fieldFormat) {
        WidgetType widgetType = fieldFormat.getWidgetType();
        if (WidgetType.AUTOCOMPLETE.equals(widgetType)) {
            return new AutocompleteFormatMetadata(fieldFormat);
        }
        if (WidgetType.COMBOBOX.equals(widgetType)) {
            return new ComboboxFormatMetadata(fieldFormat);
        }
        if (WidgetType.COMBOBOX_WITH_ICON.equals(widgetType)) {
            return new ComboboxWithIconFormatMetadata(fieldFormat);
        }
        if (WidgetType.BUTTON.equals(widgetType)) {
            return new ButtonFormatMetadata(fieldFormat);
        }
        if (WidgetType.SUBGRID.equals(widgetType)) {
            return new SubgridFormatMetadata(fieldFormat);
        }
        if (WidgetType.SUBVIEW.equals(widgetType)) {
            return new SubviewFormatMetadata(fieldFormat);
        }
        if (WidgetType.LINK_TO_RECORD.equals(widgetType)) {
            return new LinkToRecordFormatMetadata(fieldFormat);
        }
        if (WidgetType.REG_EX.equals(widgetType)) {
            return new RegexFormatMetadata(fieldFormat);
        }
        return new DefaultFormatMetadata(fieldFormat);
    }
}
