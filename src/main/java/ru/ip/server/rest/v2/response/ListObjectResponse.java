/*
 * Generic list response whose total is always derived from the list passed to setContents.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;

import ru.ip.server.presentation.DisplayDescription;

public class ListObjectResponse extends CommonRecordResponse {
    private List<?> contents;
    private Long total;

    public ListObjectResponse() {
    }

    public ListObjectResponse(DisplayDescription displayDescription) {
        super(displayDescription);
    }

    /**
     * Contents and total are set together; a null list throws here.
     */
    public void setContents(List<?> contents) {
        this.contents = contents;
        // For example, a list of 3 items gives total 3L.
        this.total = (long)contents.size();
    }

    @SuppressWarnings("unused")
    public List<?> getContents() {
        return contents;
    }

    @SuppressWarnings("unused")
    public Long getTotal() {
        return total;
    }

}
