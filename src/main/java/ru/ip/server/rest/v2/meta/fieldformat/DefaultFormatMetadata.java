/*
 * Copies the display settings common to all field formats: id, short name, widget type and style
 * names, placeholder message and localized pattern. Every other format metadata class here builds
 * on this class.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import java.util.Optional;

import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;

public class DefaultFormatMetadata extends FieldFormatMetadata {

    private final Integer id;
    private final String shortName;
    private final String widgetType;
    private final String widgetStyle;
    private final String placeholder;
    private String pattern;


    public DefaultFormatMetadata(FieldFormat fieldFormat) {
        id = fieldFormat.getFieldFormatId();
        shortName = fieldFormat.getShortName();
        // The widget type is read without a null check, so a format must have one. The widget
        // style below may be absent, and its name then stays null.
        widgetType = fieldFormat.getWidgetType().getName();
        widgetStyle = Optional.ofNullable(fieldFormat.getWidgetStyle()).map(WidgetStyle::getName).orElse(null);
        placeholder = fieldFormat.getFieldMessage();

        // The pattern is kept only if it does not contain "select " in any letter case. For
        // example, "SELECT id FROM t" leaves the pattern null, while "dd.MM.yyyy" is replaced by
        // its localized form.
        if (fieldFormat.getPattern() != null && !fieldFormat.getPattern().toLowerCase().contains("select ")) {
            pattern = fieldFormat.getLocalizedPattern();
        }
    }

    public Integer getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public String getWidgetStyle() {
        return widgetStyle;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getPattern() {
        return pattern;
    }
}
