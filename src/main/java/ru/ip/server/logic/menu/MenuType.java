package ru.ip.server.logic.menu;

/**
 * Kind of a MENU record (column menuType): a leaf item, a group of items, or a context menu whose
 * children are shown on a record.
 */
public enum MenuType {
    ITEM("item"),
    GROUP("group"),
    CONTEXT("context");

    private final String name;

    MenuType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Case-insensitive match on the stored name. Null or unknown text gives null.
     */
    public static MenuType fromString(String text) {
        if (text != null) {
            for (MenuType item : values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
        }
        return null;
    }
}
