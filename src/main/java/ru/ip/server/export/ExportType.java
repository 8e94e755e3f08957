package ru.ip.server.export;

/**
 * Format of an export written to the export data log (column exportType of exportdatalog).
 */
public enum ExportType {
    EXCEL("excel");

    private final String name;

    ExportType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
