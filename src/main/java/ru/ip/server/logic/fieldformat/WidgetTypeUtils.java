package ru.ip.server.logic.fieldformat;

import java.util.Arrays;

/**
 * Families of widget types that callers treat alike.
 */
public class WidgetTypeUtils {

    private WidgetTypeUtils() {
    }

    /**
     * The autocomplete types of WidgetType.isAutocompleteType and SOFT_AUTOCOMPLETE, which delegates
     * to an autocomplete. Null gives false.
     */
    public static Boolean isAutocompleteFamily(WidgetType widgetType) {
        return WidgetType.isAutocompleteType(widgetType) || WidgetType.SOFT_AUTOCOMPLETE == widgetType;
    }

    /**
     * Widgets that pick from a fixed list of values. Null gives false.
     */
    public static Boolean isComboboxFamily(WidgetType widgetType) {
        return Arrays.asList(WidgetType.COMBOBOX, WidgetType.COMBOBOX_WITH_ICON,
                WidgetType.CHECKBOX_LIST, WidgetType.RADIO_LIST).contains(widgetType);
    }
}
