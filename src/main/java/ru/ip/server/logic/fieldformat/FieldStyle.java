/*
 * Each constant carries the text stored in a field format's fieldStyle column, and getName returns
 * it. fromString maps that text back to a constant. Most stored names are the constant in lower
 * case, but not all: REGEXP is stored as "regex", and PROGRESSBAR and PROGRESS_INDICATOR keep
 * camel case.
 */
package ru.ip.server.logic.fieldformat;

import java.util.Optional;

/**
 * Field style of a field format (column fieldStyle): the older way to name a widget, still sent to
 * the client and still read from formats that have no widgetType.
 */
public enum FieldStyle {
    ADDABLE_AUTOCOMPLETE("addable_autocomplete"),
    ADDABLE_COMBOBOX("addable_combobox"),
    ATTACHMENT("attachment"),
    ATTACHMENT_LIST("attachmentList"),
    AUTOCOMPLETE("autocomplete"),
    AUTOCOMPLETE_GRID("autocomplete_grid"),
    AUTOCOMPLETE_TREE("autocomplete_tree"),
    BARCHART("barchart"),
    BUTTON("button"),
    CALENDAR("calendar"),
    CHECKBOX("checkbox"),
    CHECKBOX_LIST_HORIZONTAL("checkbox_list_horizontal"),
    CHECKBOX_LIST_VERTICAL("checkbox_list_vertical"),
    CODE("code"),
    CODE_LINE("code_line"),
    COMBOBOX("combobox"),
    COMBOBOX_WITH_ICON("combobox_with_icon"),
    COMMENT_LIST("commentList"),
    COMPLEX("complex"),
    CONCATENATION("concatenation"),
    DATE("date"),
    DATETIME("datetime"),
    FLOAT("float"),
    GLYPHICON("glyphicon"),
    GROUP_HEADER("group_header"),
    HTML("html"),
    HTML_SIMPLE("html_simple"),
    HTML_SIMPLE_TAB("html_simple_tab"),
    ICON_LOADER("icon_loader"),
    NO_GLASS_AUTOCOMPLETE("no_glass_autocomplete"),
    NUMBER("number"),
    PASSWORD("password"),
    PIECHART("piechart"),
    /**
     * Stored with an upper-case B; fromString still finds it from "progressbar" because matching
     * ignores case.
     */
    PROGRESSBAR("progressBar"),
    PROGRESS_INDICATOR("progressIndicator"),
    RADIO_LIST_HORIZONTAL("radio_list_horizontal"),
    RADIO_LIST_VERTICAL("radio_list_vertical"),
    RATING("rating"),
    /**
     * The stored text "regex" differs from the constant, so lookups must use "regex", not
     * "regexp".
     */
    REGEXP("regex"),
    RICHTEXT("richtext"),
    SOFT_AUTOCOMPLETE("soft_autocomplete"),
    SQL_CONSTRUCTOR("sql_constructor"),
    SUBGRID("subgrid"),
    SUBGRID_TREE("subgrid_tree"),
    TEXT("text"),
    TEXTAREA("textarea"),
    TIME("time"),
    URL("url");

    private final String name;

    FieldStyle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Case-insensitive match on the name. Null or unknown text gives an empty Optional.
     */
    public static Optional<FieldStyle> fromString(String text) {
        if (text != null) {
            for (FieldStyle item : values()) {
                // Only the stored name is compared, never the constant: "date_time" and "DATETIME"
                // fail while "datetime" matches.
                if (text.equalsIgnoreCase(item.name)) {
                    return Optional.of(item);
                }
            }
        }
        // Null and unknown text end here alike, so a caller cannot tell a missing style from a
        // misspelt one.
        return Optional.empty();
    }
}
