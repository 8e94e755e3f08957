/*
 * Posts a raw XML string as a SOAP call, defaulting Content-Type to UTF-8 text/xml, and returns
 * the status-checked response body. Query fields set through addQueryField are not added to the
 * URI; only the URL string, headers and timeouts are used.
 */
package ru.ip.server.utils.http;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import ru.ip.server.utils.CommonUtils;

public class HttpSOAPRequest extends HttpRequest {

    String payload;

    public HttpSOAPRequest(String requestUrl) {
        super(requestUrl);
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }


    @Override
    public String execute()
            throws IOException, URISyntaxException {
        URIBuilder builder =
                new URIBuilder(this.url);
        Request request =
                Request.Post(builder.build());
        if (!CommonUtils.isEmpty(headers)) {
            headers.forEach(request::addHeader);
        }
        if (payload != null) {
            if (!hasHeader("Content-Type")) {
                request.addHeader("Content-Type", ContentType.create("text/xml", "UTF-8").toString());
            }
            // The string is sent as given, with no serialization, encoded as UTF-8 to match the
            // default content type.
            request.body(new StringEntity(payload, "UTF-8"));
        }
        setTimeouts(request);
        this.response =
                request.execute().returnResponse();
        return getResponseBody();
    }
}
