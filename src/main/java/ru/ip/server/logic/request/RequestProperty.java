/*
 * Turns a stored HttpRequest record into an executable request. It looks up the record, fills
 * tokens in the url and body from params, and picks the request class by method. It then adds
 * headers: those linked by the record's short name, followed by the authorization header when one
 * is named. All lookups happen inside buildRequest, so each call reads the current records.
 */
package ru.ip.server.logic.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TokenUtils;
import ru.ip.server.utils.http.HttpGetRequest;
import ru.ip.server.utils.http.HttpPostRequest;
import ru.ip.server.utils.http.HttpPutRequest;
import ru.ip.server.utils.http.HttpRequest;
import ru.ip.server.utils.http.HttpSOAPRequest;

/**
 * Настроенный HTTP-запрос (запись HttpRequest): url, метод, тело и заголовки (записи HttpHeader с
 * request = код запроса; заголовок авторизации - запись HttpHeader с кодом requestauthorization).
 * Токены [имя] в url, теле и значениях заголовков заменяются значениями параметров.
 */
public class RequestProperty {
    static final String URL_FIELD = "url";
    static final String METHOD_FIELD = "method";
    static final String BODY_FIELD = "body";
    static final String AUTHORIZATION_FIELD = "requestauthorization";
    static final String HEADER_REQUEST_FIELD = "request";
    static final String HEADER_NAME_FIELD = "name";
    static final String HEADER_VALUE_FIELD = "value";

    /**
     * Passed to getRecordByIdOrName, so either the record's id or its short name finds it.
     */
    private final String idOrShortName;
    /**
     * Token values; every resolve call hands this same map to TokenUtils.
     */
    private final Map<String, Object> params;

    public RequestProperty(String idOrShortName, Map<String, Object> params) {
        this.idOrShortName = idOrShortName;
        this.params = params;
    }

    /**
     * The request of the record, ready to execute. Method GET (the default), POST, PUT or SOAP.
     */
    public HttpRequest buildRequest() {
        EntityDTO requestDTO = QueryUtils.getRecordByIdOrName(EntityNameConstants.HTTP_REQUEST, idOrShortName);
        if (CommonUtils.isEmpty(requestDTO)) {
            throw new NotFoundException("HttpRequest '" + idOrShortName + "' not found");
        }
        String url = resolve(requestDTO.getAsString(URL_FIELD));
        // Tokens are filled before parsing, so params can supply values inside the JSON body. For
        // POST and PUT the result must parse as a JSON map.
        String body = resolve(requestDTO.getAsString(BODY_FIELD));
        // An empty method means GET; trimming and upper-casing turn " post " into "POST".
        String method = CommonUtils.emptySub(requestDTO.getAsString(METHOD_FIELD), "GET").trim().toUpperCase();
        HttpRequest request;
        switch (method) {
            case "GET":
                request = new HttpGetRequest(url);
                break;
            case "POST":
                HttpPostRequest postRequest = new HttpPostRequest(url);
                // An empty body gives a null payload instead of parsing empty text.
                postRequest.setPayload(CommonUtils.isEmpty(body) ? null : JSONUtils.json2Map(body));
                request = postRequest;
                break;
            case "PUT":
                HttpPutRequest putRequest = new HttpPutRequest(url);
                putRequest.setPayload(CommonUtils.isEmpty(body) ? null : JSONUtils.json2Map(body));
                request = putRequest;
                break;
            case "SOAP":
                HttpSOAPRequest soapRequest = new HttpSOAPRequest(url);
                // SOAP takes the resolved body as raw text, without JSON parsing.
                soapRequest.setPayload(body);
                request = soapRequest;
                break;
            default:
                // An unmatched method, such as DELETE, throws here before any header is queried.
                throw new ValidationException("Unsupported method '" + method + "' of HttpRequest '" + idOrShortName + "'");
        }
        // Copied into a new list so the authorization header can be appended. Headers are matched
        // by the record's short name, so a lookup by id still finds them.
        List<EntityDTO> headers = new ArrayList<>(QueryUtils.select().from(EntityNameConstants.REQUEST_HEADER)
                .where(HEADER_REQUEST_FIELD + "=:_rq_name").bind("_rq_name", requestDTO.getShortName())
                .getRecordList());
        String authorization = requestDTO.getAsString(AUTHORIZATION_FIELD);
        if (!CommonUtils.isEmpty(authorization)) {
            // The authorization header goes after the request's own headers. A missing record here
            // is skipped by the emptiness check below.
            headers.add(QueryUtils.getRecordByShortName(EntityNameConstants.REQUEST_HEADER, authorization));
        }
        for (EntityDTO header : headers) {
            if (!CommonUtils.isEmpty(header)) {
                // Only header values are resolved; header names are used as stored.
                request.addHeader(header.getAsString(HEADER_NAME_FIELD), resolve(header.getAsString(HEADER_VALUE_FIELD)));
            }
        }
        return request;
    }

    private String resolve(String template) {
        return TokenUtils.replaceTokens(template, params);
    }
}
