/*
 * Holds one page of news items for a news feed display, on top of CommonRecordResponse.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;

import ru.ip.server.entity.NewsDTO;
import ru.ip.server.presentation.DisplayDescription;

/**
 * One page of a news feed display.
 */
public class NewsFeedResponse extends CommonRecordResponse {
    private List<NewsDTO> contents;

    /**
     * The only constructor needs the display, so ApiV2ResponseFactory cannot build this class for
     * a contentsOnly request.
     */
    public NewsFeedResponse(DisplayDescription displayDescription) {
        super(displayDescription);
    }

    public List<NewsDTO> getContents() {
        return contents;
    }

    public void setContents(List<NewsDTO> contents) {
        this.contents = contents;
    }
}
