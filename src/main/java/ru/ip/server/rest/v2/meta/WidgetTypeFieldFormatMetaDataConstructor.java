/*
 * Fills a property map with the widget-specific settings of a field format for the REST metadata.
 * A static table, built once and then made unmodifiable, maps each widget type to a function that
 * copies the relevant FieldFormat values under fixed keys; several widget types share one
 * function. construct runs the function for the given type and does nothing for unmapped types. It
 * then always adds the widget type name and, when present, the widget style name.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.SystemUtils;

class WidgetTypeFieldFormatMetaDataConstructor {
    /**
     * Keyed by widget type; each value writes its settings into the caller's map and returns
     * nothing.
     */
    private static final Map<WidgetType, BiConsumer<Map<String, Object>, FieldFormat>> widgetTypeMetadataBuilderMap;

    static {
        Map<WidgetType, BiConsumer<Map<String, Object>, FieldFormat>> map = new HashMap<>();

        map.put(WidgetType.AUTOCOMPLETE, (properties, fieldFormat) -> {
            properties.put("canAdd", fieldFormat.getCanAdd());
            properties.put("canDrillDown", fieldFormat.getCanDrillDown());
            properties.put("isSearchable", fieldFormat.getSearchable());
        });
        // The four autocomplete variants reuse the same lambda instance as AUTOCOMPLETE, so
        // changing that lambda changes all five.
        map.put(WidgetType.AUTOCOMPLETE_TREE, map.get(WidgetType.AUTOCOMPLETE));
        map.put(WidgetType.AUTOCOMPLETE_GRID, map.get(WidgetType.AUTOCOMPLETE));
        map.put(WidgetType.AUTOCOMPLETE_WITH_GROUP, map.get(WidgetType.AUTOCOMPLETE));
        map.put(WidgetType.AUTOCOMPLETE_WITH_ICON, map.get(WidgetType.AUTOCOMPLETE));

        map.put(WidgetType.CALENDAR, (properties, fieldFormat) -> {
            properties.put("linkedEntityTypeId", fieldFormat.getLookupEntityTypeId());
            properties.put("linkedEntityName", fieldFormat.getLookupEntity());
            // The linked display id is the DETAILS display that SystemUtils finds for the lookup
            // entity type.
            properties.put("linkedDisplayId",
                    SystemUtils.getDisplaySettingsIdByEntityTypeId(fieldFormat.getLookupEntityTypeId(), ViewType.DETAILS));
            properties.put("lookupField", fieldFormat.getLookupField());
            properties.put("lookupFieldDisplay", fieldFormat.getLookupFieldDisplay());
        });

        map.put(WidgetType.NUMBER, (properties, fieldFormat) -> {
            properties.put("separateThousands", fieldFormat.getSeparateThousands());
            properties.put("min_value", fieldFormat.getMinValue());
            properties.put("max_value", fieldFormat.getMaxValue());
        });

        map.put(WidgetType.DOUBLE, (properties, fieldFormat) -> {
            properties.put("separateThousands", fieldFormat.getSeparateThousands());
            properties.put("decimalPlaces", fieldFormat.getDecimalPlaces());
            properties.put("min_value", fieldFormat.getMinValue());
            properties.put("max_value", fieldFormat.getMaxValue());
        });

        map.put(WidgetType.DATE_TIME, (properties, fieldFormat) -> {
            properties.put("min_value", fieldFormat.getMinValue());
            properties.put("max_value", fieldFormat.getMaxValue());
        });

        map.put(WidgetType.ATTACHMENT, (properties, fieldFormat) -> {
            // Allowed file types are sent only when a pattern is set; a pattern such as "pdf;docx"
            // becomes the array ["pdf", "docx"].
            if (Boolean.FALSE.equals(CommonUtils.isEmpty(fieldFormat.getPattern()))) {
                properties.put("allowedFileTypes", fieldFormat.getPattern().split(";"));
            }
        });
        map.put(WidgetType.ATTACHMENT_LIST, map.get(WidgetType.ATTACHMENT));

        map.put(WidgetType.COMBOBOX, (properties, fieldFormat) ->
                properties.put("isSearchable", fieldFormat.getSearchable()));
        map.put(WidgetType.COMBOBOX_WITH_ICON, map.get(WidgetType.COMBOBOX));

        map.put(WidgetType.LINK_TO_RECORD, (properties, fieldFormat) ->
                properties.put("inNewTab", fieldFormat.getInNewTab()));

        // useHtml is sent only for rich-text styles; a missing style or any other style adds
        // nothing.
        map.put(WidgetType.TEXT, (properties, fieldFormat) ->
                Optional.ofNullable(fieldFormat.getWidgetStyle())
                        .filter(WidgetStyle::isRichText)
                        .ifPresent(s -> properties.put("useHtml", fieldFormat.getUseHtml()))
        );

        // The wrapper rejects any change to the table after class initialisation.
        widgetTypeMetadataBuilderMap = Collections.unmodifiableMap(map);
    }

    private WidgetTypeFieldFormatMetaDataConstructor() {
        //do nothing
    }

    /**
     * Mutates the caller's map; an unmapped or null widget type selects the empty default
     * function.
     */
    static void construct(WidgetType widgetType, Map<String, Object> properties, FieldFormat fieldFormat) {
        widgetTypeMetadataBuilderMap
                .getOrDefault(widgetType, (unusedProperties, unusedFieldFormat) -> {
                })
                .accept(properties, fieldFormat);
        // This key comes from fieldFormat rather than from the widgetType argument used for the
        // lookup above.
        properties.put("widgetType", fieldFormat.getWidgetType().getName());

        // The style key is left out, not set to null, when the format has no style.
        Optional.ofNullable(fieldFormat.getWidgetStyle())
                .map(WidgetStyle::getName)
                .ifPresent(n -> properties.put("widgetStyle", n));
    }
}
