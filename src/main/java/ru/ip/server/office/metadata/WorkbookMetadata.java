/*
 * Gathers SheetMetadata entries in the order addSheet is called. The getter returns the backing
 * list itself, so any change a caller makes to it alters this workbook's contents.
 */
package ru.ip.server.office.metadata;

import java.util.ArrayList;
import java.util.List;

public class WorkbookMetadata {
    final List<SheetMetadata> sheetsMetadata = new ArrayList<>();

    public void addSheet(SheetMetadata sheetMetadata) {
        this.sheetsMetadata.add(sheetMetadata);
    }

    public List<SheetMetadata> getSheetsMetadata() {
        return sheetsMetadata;
    }

    @Override
    public String toString() {
        return "WorkbookMetadata{" +
                "sheetsMetadata=" + sheetsMetadata +
                '}';
    }
}
