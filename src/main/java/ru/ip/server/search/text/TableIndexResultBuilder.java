/*
 * Fluent builder for TableIndexResult. Each setter stores one field and returns the builder so
 * calls chain, and build passes the values gathered so far to the constructor. Fields never set
 * stay null, and TableIndexResult's NON_NULL rule then omits them from JSON.
 */
package ru.ip.server.search.text;

public class TableIndexResultBuilder {
    private Boolean updating;
    private Integer processedRecords;
    private Integer totalRecords;
    private String lastUpdated;
    private String startTime;

    public TableIndexResultBuilder() {
    }

    public TableIndexResultBuilder updating(Boolean updating) {
        this.updating = updating;
        return this;
    }

    public TableIndexResultBuilder processedRecords(Integer processedRecords) {
        this.processedRecords = processedRecords;
        return this;
    }

    public TableIndexResultBuilder totalRecords(Integer totalRecords) {
        this.totalRecords = totalRecords;
        return this;
    }

    public TableIndexResultBuilder lastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
        return this;
    }

    public TableIndexResultBuilder startTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * Every call creates a new result from the current values; the builder is not reset, so
     * setters called afterwards affect only later builds.
     */
    public TableIndexResult build() {
        return new TableIndexResult(updating, processedRecords, totalRecords, lastUpdated, startTime);
    }
}
