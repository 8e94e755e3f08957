/*
 * Sends GET and POST requests with the Apache HttpClient fluent API and returns the response
 * bodies as strings. Both request paths end in getResponseBody, which throws ServerException for
 * any status above 299. The user-and-password POST overload builds a Basic Authorization header
 * and delegates to the header-map overload. Other helpers add query parameters to a JAX-RS
 * UriBuilder, check a response's status code, parse a body into a map, or pass a request
 * identifier to RequestProperty to build and run it.
 */
package ru.ip.server.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.request.RequestProperty;

public class HttpRequestUtils {
  private static final Log log = Log.getLogger(HttpRequestUtils.class);

  private HttpRequestUtils() {
  }

  public static String doGetRequest(String urlToRead) throws IOException, URISyntaxException {
    // An empty map means only the parameters already written in the URL are sent.
    return doGetRequest(urlToRead, new HashMap<>());
  }

  /**
   * Отправка GET запроса по URL, возвращает ответ в виде строки
   * При этом queryMap мержится с информацией, которая уже части получена из baseURI
   */
  public static String doGetRequest(String baseURI, Map<String, String> queryMap) throws IOException, URISyntaxException {
    log.info("Sending GET Request baseURI='" + baseURI + "' queryMap=" + queryMap);
    URIBuilder builder = new URIBuilder(baseURI);
    if (queryMap != null && !queryMap.isEmpty()) {
      // setParameter replaces a parameter of the same name already in baseURI, so "x?a=1" with
      // queryMap {a=2} sends a=2 once.
      queryMap.forEach(builder::setParameter);
    }
    HttpResponse response = Request.Get(builder.build()).execute().returnResponse();
    return getResponseBody(response);
  }

  /**
   * Добавляет к переданному UriBuilder переданные query-параметры
   */
  public static void appendQueryMap(UriBuilder ub, Map<String, Object> queryMap) {
    if (queryMap == null) {
      return;
    }
    for (Map.Entry<String, Object> queryEntry : queryMap.entrySet()) {
      // Values are added to whatever ub already holds rather than replacing it.
      ub.queryParam(queryEntry.getKey(), queryEntry.getValue());
    }
  }

  /**
   * Отправка POST запроса по URL, возвращает ответ в виде строки
   */
  public static String doPostRequest(String baseURI, String userName, String password, String requestBody) throws IOException {
    Map<String, String> headers = new HashMap<>();
    if (userName != null) {
      // The header is added only for a non-null userName; a null password is concatenated as the
      // text "null".
      headers.put("Authorization", getBasicAuthorizationHeader(userName, password));
    }
    return HttpRequestUtils.doPostRequest(baseURI, headers, requestBody);
  }

  /**
   * Отправка POST запроса по URL, возвращает ответ в виде строки
   */
  public static String doPostRequest(String baseURI, Map<String, String> headers, String requestBody) throws IOException {
    Request request = Request.Post(baseURI);
    if (headers != null && !headers.isEmpty()) {
      headers.forEach(request::addHeader);
    }
    request.body(new StringEntity(requestBody, StandardCharsets.UTF_8));
    HttpResponse response = request.execute().returnResponse();
    return getResponseBody(response);
  }

  /**
   * Вернуть строку для задания Authorization заголовка
   */
  public static String getBasicAuthorizationHeader(String login, String password) {
    // Example: login "u" and password "p" encode "u:p" to "dTpw", giving "Basic dTpw".
    return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
  }

  private static String getResponseBody(HttpResponse response) throws IOException {
    int statusCode = response.getStatusLine().getStatusCode();
    // Codes from 300 up, redirects included, count as failures; the message is the code followed
    // by the body, for example "404 - Not found".
    if (statusCode > 299) {
      throw new ServerException(statusCode + " - " + EntityUtils.toString(response.getEntity()));
    }
    // A response without an entity gives an empty string.
    return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
  }

  /**
   * Проверка успешности http-запроса по http-коду: успешен любой код не выше 299
   */
  public static boolean isSuccessHttpCode(HttpResponse response) {
    return response.getStatusLine().getStatusCode() <= 299;
  }

  /**
   * Валидация http-кода с выкидыванием ошибки в случае неудачи
   */
  public static void validateHttpCode(HttpResponse response) {
    if (!isSuccessHttpCode(response)) {
      try {
        // The exception is thrown inside the try only so that an IOException from reading the body
        // can be caught; the unchecked ServerException itself passes out of the catch.
        throw new ServerException(EntityUtils.toString(response.getEntity())
            + " (httpStatusCode: " + response.getStatusLine().getStatusCode() + ")");
      } catch (IOException ioException) {
        ioException.printStackTrace();
        throw new ServerException("Failed to process bad response");
      }
    }
  }

  public static String getResponseEntityAsString(HttpResponse response) throws IOException {
    return EntityUtils.toString(response.getEntity());
  }

  public static Map<String, Object> getResponseEntityAsMap(HttpResponse response) throws IOException {
    // An unparsable body gives an empty map here, because json2Map logs the error instead of
    // throwing.
    return JSONUtils.json2Map(getResponseEntityAsString(response));
  }

  public static String executeRequest(String idOrShortName, Map<String, Object> params) throws IOException, URISyntaxException {
    log.info(String.format("Формируется запрос с уникальным идентификатором '%s'", idOrShortName));
    // Builds the request from the identifier and parameters, then executes it and returns its
    // result as a string.
    return new RequestProperty(idOrShortName, params).buildRequest().execute();
  }
}
