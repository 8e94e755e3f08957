package ru.ip.server.rest.v2.response;

import java.util.List;

/**
 * One page of lookup values and the total count of values that match.
 */
public class LookupValuesDataResponse {
    private final List<String> contents;
    private final Integer total;

    public LookupValuesDataResponse(List<String> contents, Integer total) {
        this.contents = contents;
        this.total = total;
    }

    public List<String> getContents() {
        return contents;
    }

    public Integer getTotal() {
        return total;
    }
}
