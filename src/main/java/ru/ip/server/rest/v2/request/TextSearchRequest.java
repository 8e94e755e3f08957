package ru.ip.server.rest.v2.request;

import java.util.List;

/**
 * Text search request: the phrase to find and, optionally, the names of the tables to search.
 */
public class TextSearchRequest {
    private String searchPhrase;
    private List<String> tableNames;

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }
}
