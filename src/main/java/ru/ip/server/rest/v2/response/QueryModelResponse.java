package ru.ip.server.rest.v2.response;

/**
 * The SQL text generated from a query model.
 */
public class QueryModelResponse extends BaseServerResponse {
    private String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
