package ru.ip.server.logic.fieldformat;

/**
 * Pattern type of a field format (column patternType): how the value is looked up or joined.
 */
public enum FFPatternType {
    LOOKUP_ENTITY("lookupEntity"),
    LOOKUP_LIST("lookupList"),
    LOOKUP_WITH_ICON("lookupWithIcon"),
    ATTACHMENT("attachment"),
    ATTACHMENT_LIST("attachmentList"),
    COMMENT_LIST("commentList"),
    VJ_ADD_ONE("vjAddOne");

    private final String name;

    FFPatternType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isLookupType() {
        return this == LOOKUP_ENTITY || this == LOOKUP_LIST || this == LOOKUP_WITH_ICON;
    }

    public boolean isVirtualJoinType() {
        return this == VJ_ADD_ONE;
    }

    /**
     * Case-insensitive match on the stored name or the constant. Null or unknown text gives null.
     */
    public static FFPatternType fromString(String text) {
        if (text != null) {
            for (FFPatternType item : values()) {
                if (text.equalsIgnoreCase(item.name) || text.equalsIgnoreCase(item.name())) {
                    return item;
                }
            }
        }
        return null;
    }
}
