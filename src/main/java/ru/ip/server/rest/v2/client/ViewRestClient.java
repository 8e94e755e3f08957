/*
 * Sends POST requests to the v2 view JSON endpoints of a server reached at the given address,
 * using the Apache HttpClient fluent API. Each instance fixes a base URL and an X-AUTH token when
 * it is constructed. Both methods build a path from the display id or name and the button id,
 * serialize a request object to a UTF-8 JSON body and return the raw HttpResponse without checking
 * its status.
 */
package ru.ip.server.rest.v2.client;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import ru.ip.server.ServerContext;
import ru.ip.server.exception.ServerException;
import ru.ip.server.rest.v2.request.ExternalButtonRequest;
import ru.ip.server.rest.v2.request.SingleRecordRequest;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.JSONUtils;

public class ViewRestClient {
    private static final String API_URL_TEMPLATE = "http://%s/json/v2/view/";

    private final String baseApiUrl;
    private final String token;


    /**
     * The token is read from ContextUtils once, here, and kept in a final field, so later calls
     * use that value.
     */
    public ViewRestClient(String url) {
        this.baseApiUrl = String.format(API_URL_TEMPLATE, url);
        this.token = ContextUtils.getToken();
    }

    public ViewRestClient(String url, String token) {
        this.baseApiUrl = String.format(API_URL_TEMPLATE, url);
        this.token = token;
    }

    public HttpResponse processButton(String displayIdOrName, Integer buttonId, SingleRecordRequest singleRecordRequest)
            throws URISyntaxException, IOException {

        // For example, displayIdOrName "orders" and buttonId 5 give ".../view/orders/process/5".
        // The string is parsed as is, so characters not allowed in a URI make URIBuilder throw
        // URISyntaxException.
        URIBuilder builder = new URIBuilder(baseApiUrl + displayIdOrName + "/process/" + buttonId);
        Request request = Request.Post(builder.build());

        request.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        request.addHeader("X-AUTH", this.token);

        String requestJson = JSONUtils.toJsonString(singleRecordRequest);
        request.body(new StringEntity(requestJson, "UTF-8"));

        // Non-success statuses come back as a normal response rather than an exception, so callers
        // must read the status line themselves.
        return request.execute().returnResponse();
    }

    public HttpResponse processExternalButton(String displayIdOrName, Integer buttonId, SingleRecordRequest singleRecordRequest)
            throws URISyntaxException, IOException {

        URIBuilder builder = new URIBuilder(baseApiUrl + displayIdOrName + "/process/external/" + buttonId);
        Request request = Request.Post(builder.build());

        request.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        request.addHeader("X-AUTH", this.token);

        // The body wraps the caller's record request together with the local node's endpoint
        // address. If ServerContext has no local node, a ServerException is thrown before any
        // request is sent.
        String requestJson = JSONUtils.toJsonString(new ExternalButtonRequest(ServerContext.getInstance().getLocalNode()
                .orElseThrow(() -> new ServerException("Невозможно получить адрес локального экземпляра сервера"))
                .getEndpointAddress(), singleRecordRequest));

        request.body(new StringEntity(requestJson, "UTF-8"));

        return request.execute().returnResponse();
    }
}
