/*
 * Sends an HTTP PUT built the same way as the POST request: query fields, headers, an optional
 * JSON body and timeouts, then a status-checked response body.
 */
package ru.ip.server.utils.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;

public class HttpPutRequest extends HttpRequest {

    /**
     * Null means the request is sent without an entity; otherwise the object is converted with
     * JSONUtils at execute time, so changes made to it after setPayload but before execute are
     * what get sent.
     */
    Object payload;

    public HttpPutRequest(String requestUrl) {
        super(requestUrl);
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }


    @Override
    public String execute()
            throws IOException, URISyntaxException {
        URIBuilder builder =
                new URIBuilder(this.url);
        if (!CommonUtils.isEmpty(queryFields)) {
            queryFields.forEach(builder::setParameter);
        }
        Request request =
                Request.Put(builder.build());
        if (!CommonUtils.isEmpty(headers)) {
            headers.forEach(request::addHeader);
        }
        if (payload != null) {
            if (!hasHeader("Content-Type")) {
                request.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
            }
            String requestJson = JSONUtils.toJsonString(this.payload);
            // The body is encoded as UTF-8 regardless of any charset in a caller-supplied
            // Content-Type.
            request.body(new StringEntity(requestJson, StandardCharsets.UTF_8));
        }
        setTimeouts(request);
        this.response =
                request.execute().returnResponse();
        return getResponseBody();
    }
}
