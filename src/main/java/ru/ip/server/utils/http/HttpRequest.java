/*
 * Holds the shared state and post-processing for the method-specific requests. Callers configure
 * the URL, headers, query fields and optional timeouts, then call execute. Each subclass builds a
 * fluent Request from this state, passes it through setTimeouts, stores the raw response and
 * returns getResponseBody. getResponseBody logs any status above 299 and turns it into a
 * ServerException. The response accessors read the field that execute sets, so they are meaningful
 * only after a call to execute.
 */
package ru.ip.server.utils.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.HttpRequestUtils;

public abstract class HttpRequest {

    private static final Log log =
            Log.getLogger(HttpRequest.class);

    String url;
    /**
     * Keyed by exact name, so adding the same header twice keeps only the last value.
     */
    Map<String, String> headers = new HashMap<>();
    Map<String, String> queryFields = new HashMap<>();
    HttpResponse response;
    String errorMessage;
    /**
     * Milliseconds, as passed to the fluent Request; null leaves the library's own timeout
     * untouched.
     */
    Integer connectionTimeout;
    Integer socketTimeout;

    HttpRequest(String requestUrl) {
        this.url = requestUrl;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addQueryField(String key, String value) {
        queryFields.put(key, value);
    }

    public void setAuthorization(String username, String password) {
        addHeader("Authorization",
                HttpRequestUtils.getBasicAuthorizationHeader(username, password));
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Throws NullPointerException if execute has not yet stored a response; isResponseExists
     * checks that first.
     */
    public int getResultHttpCode() {
        return this.response.getStatusLine().getStatusCode();
    }

    public HttpResponse getResultHttpResponse() {
        return this.response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    void validateResponseHttpCode()
            throws IOException {
        int code = this.response.getStatusLine().getStatusCode();
        // Any code from 300 up fails. For example, a 404 stores its body in errorMessage, is
        // logged, and raises a ServerException carrying the code and body.
        if (code > 299) {
            errorMessage = EntityUtils.toString(this.response.getEntity());
            // credentials must not end up in the log
            Map<String, String> loggedHeaders = new HashMap<>(headers);
            loggedHeaders.computeIfPresent("Authorization", (name, value) -> "***");
            log.warn("RESPONSE CODE: " + code
                    + ", requestedUrl:" + url
                    + "\nheaders=" + loggedHeaders
                    + "\nqueryFields=" + queryFields
                    + "\nerrorMessage: " + errorMessage);
            throw new ServerException("Bad response code: " + code
                    + ", " + errorMessage);
        }
    }

    String getResponseBody()
            throws IOException {
        validateResponseHttpCode();
        // Validation runs first, so a failing response never returns its body as a result; a
        // response without an entity yields an empty string.
        return this.response.getEntity() == null ? "" : EntityUtils.toString(this.response.getEntity());
    }

    public boolean isResponseExists() {
        return Objects.nonNull(response);
    }

    public boolean hasHeader(String headerName) {
        return this.headers.containsKey(headerName);
    }

    public abstract String execute()
            throws IOException, URISyntaxException;

    void setTimeouts(Request request) {
        if (this.connectionTimeout != null) {
            request.connectTimeout(this.connectionTimeout);
        }
        if (this.socketTimeout != null) {
            request.socketTimeout(this.socketTimeout);
        }
    }
}
