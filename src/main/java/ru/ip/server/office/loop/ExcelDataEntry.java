package ru.ip.server.office.loop;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * One value that ExcelTemplateLoopFiller writes into a cell, with the style of that cell.
 */
public class ExcelDataEntry {
    private final Object value;
    private final CellStyle style;

    public ExcelDataEntry(Object value, CellStyle style) {
        this.value = value;
        this.style = style;
    }

    public Object getValue() {
        return value;
    }

    public CellStyle getStyle() {
        return style;
    }
}
