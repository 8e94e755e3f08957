package ru.ip.server.rest.client;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import ru.ip.server.utils.JSONUtils;

/**
 * JSON helpers for the data that REST clients send and receive: maps and lists to JSON text and
 * back, also from URL-encoded JSON as it comes in a header or a request parameter.
 */
public class RestClientUtils {

    private RestClientUtils() {
    }

    /**
     * Null, empty or unparsable JSON gives an empty map, as in JSONUtils.json2Map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> jsonToMap(String json) {
        return JSONUtils.json2Map(json);
    }

    /**
     * URL-decodes the text as UTF-8, then reads it as a JSON object. For example
     * "%7B%22a%22%3A1%7D" gives {a=1}.
     */
    public static Map<String, Object> encodedJsonToMap(String encodedJson) {
        return jsonToMap(encodedJson == null ? null : URLDecoder.decode(encodedJson, StandardCharsets.UTF_8));
    }

    public static String mapToJson(Map<String, Object> map) {
        return JSONUtils.map2json(map);
    }

    /**
     * Joins JSON texts into one JSON array: ["{\"a\":1}", "{\"b\":2}"] gives [{"a":1},{"b":2}].
     */
    public static String listToJson(List<String> jsonList) {
        return "[" + String.join(",", jsonList) + "]";
    }

    public static String toJsonString(Object object) {
        return JSONUtils.toJsonString(object);
    }
}
