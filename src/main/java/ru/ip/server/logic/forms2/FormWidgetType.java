package ru.ip.server.logic.forms2;

/**
 * What a widget of a form section shows: a field of the record or a linked display.
 */
public enum FormWidgetType {
    FIELD,
    DISPLAY
}
