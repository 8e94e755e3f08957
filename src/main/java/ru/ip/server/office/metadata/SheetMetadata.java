/*
 * Immutable value pairing one sheet's name with its row count, both set once in the constructor;
 * toString prints them, and WorkbookMetadata gathers these per sheet.
 */
package ru.ip.server.office.metadata;

public class SheetMetadata {
    private final String name;
    private final Integer rowsCount;

    public SheetMetadata(String name, Integer rowsCount) {
        this.name = name;
        this.rowsCount = rowsCount;
    }

    public String getName() {
        return name;
    }

    public Integer getRowsCount() {
        return rowsCount;
    }

    @Override
    public String toString() {
        return "SheetMetadata{" +
                "name='" + name + '\'' +
                ", rowsCount=" + rowsCount +
                '}';
    }
}
