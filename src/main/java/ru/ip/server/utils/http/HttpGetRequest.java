/*
 * Sends an HTTP GET to the stored URL with the configured query fields, headers and timeouts, then
 * returns the response body through the shared status check in HttpRequest.
 */
package ru.ip.server.utils.http;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

import ru.ip.server.utils.CommonUtils;

public class HttpGetRequest extends HttpRequest {
    public HttpGetRequest(String requestUrl) {
        super(requestUrl);
    }

    @Override
    public String execute()
            throws IOException, URISyntaxException {
        URIBuilder builder =
                new URIBuilder(this.url);
        // setParameter replaces any same-named parameter already in the URL, so query fields win
        // over values written into the URL string.
        if (!CommonUtils.isEmpty(queryFields)) {
            queryFields.forEach(builder::setParameter);
        }
        Request request =
                Request.Get(builder.build());
        if (!CommonUtils.isEmpty(headers)) {
            headers.forEach(request::addHeader);
        }
        setTimeouts(request);
        this.response =
                request.execute().returnResponse();
        return getResponseBody();
    }
}
