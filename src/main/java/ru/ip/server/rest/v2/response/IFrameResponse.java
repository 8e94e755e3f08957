package ru.ip.server.rest.v2.response;

import ru.ip.server.presentation.DisplayDescription;

/**
 * A display that shows an external page: the URL resolved from the display's query.
 */
public class IFrameResponse extends CommonRecordResponse {
    private String externalUrl;

    public IFrameResponse(DisplayDescription displayDescription) {
        super(displayDescription);
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }
}
