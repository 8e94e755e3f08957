package ru.ip.server.rest.devtools;

/**
 * SQL text to run, with the first row and the number of rows to return. startRow and count stay
 * null when absent from the request.
 */
public class SQLQueryRequest {
    private String query;
    private Integer startRow;
    private Integer count;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public void setStartRow(Integer startRow) {
        this.startRow = startRow;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
