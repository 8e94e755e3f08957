package ru.ip.server.logic.fieldformat;

/**
 * Variant of a widget (column widgetStyle): seconds for date-time widgets, the editor of text
 * widgets, the orientation of checkbox and radio lists.
 */
public enum WidgetStyle {
    NO_SECONDS("no_seconds"),
    SECONDS("seconds"),
    PLAINT_TEXT("plain_text"),
    SIMPLE("simple"),
    FULL("full"),
    FULL_INLINE("full_inline"),
    JAVA("java"),
    SQL("sql"),
    VERTICAL("vertical"),
    HORIZONTAL("horizontal"),
    NORMAL("normal");

    private final String name;

    WidgetStyle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isRichText() {
        return this == SIMPLE || this == FULL || this == FULL_INLINE;
    }

    /**
     * Case-insensitive match on the name or the constant (an enum set into a record is stored by
     * its constant). Null or unknown text gives null.
     */
    public static WidgetStyle fromString(String text) {
        if (text != null) {
            for (WidgetStyle item : values()) {
                if (text.equalsIgnoreCase(item.name) || text.equalsIgnoreCase(item.name())) {
                    return item;
                }
            }
        }
        return null;
    }
}
