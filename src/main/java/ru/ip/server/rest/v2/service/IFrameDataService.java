/*
 * Produces an iframe view's external URL by resolving the parameters in the display's filterQuery
 * with the request's search field values.
 */
package ru.ip.server.rest.v2.service;

import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.IFrameResponse;

public class IFrameDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        IFrameResponse iFrameResponse = new IFrameResponse(displayDescription);

        // Parameters are resolved before the string is stored, so the client receives a finished
        // URL.
        String query = SQLUtils.resolveQueryParameters(displayDescription.getFilterQuery(), request.getDisplaySearchFields().getSearchFieldValues());
        iFrameResponse.setExternalUrl(query);
        return iFrameResponse;
    }
}
