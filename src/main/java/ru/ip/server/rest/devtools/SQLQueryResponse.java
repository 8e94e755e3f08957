package ru.ip.server.rest.devtools;

import java.util.List;
import java.util.Map;

/**
 * Rows of an SQL query as string values, the total row count of the query and the time it took.
 */
public class SQLQueryResponse {
    private List<Map<String, String>> contents;
    private int totalCount;
    private Long queryTime;

    public List<Map<String, String>> getContents() {
        return contents;
    }

    public void setContents(List<Map<String, String>> contents) {
        this.contents = contents;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Long getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(Long queryTime) {
        this.queryTime = queryTime;
    }
}
