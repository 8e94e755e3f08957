package ru.ip.server.presentation;

/**
 * These are the column names that hold a record's hex color, its value and its display text.
 */
public class DisplayColorRelation {
    // названия колонок, описывающих цвет записи
    public static final String COLOR = "hexColor",
            VALUE = "value",
            DISPLAY = "display";
}
