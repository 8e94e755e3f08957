/*
 * Converts between JSON text and Java maps, lists and objects with Jackson, and extracts one
 * nested value from a JSON string by field name. Each method makes its own ObjectMapper. Failures
 * are handled differently: json2Map logs and returns an empty map, json2ClassInstance logs and
 * throws ServerException, json2List lets the IOException through, and both writers wrap errors in
 * ServerException.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class JSONUtils {
    private static final Log log = Log.getLogger(JSONUtils.class.getName());

    private JSONUtils() {
    }

    /**
     * Streams the tokens and returns the first object or array found under a field named paramName
     * at any depth, as JSON text; scalar values under that name are skipped. Example: for
     * {"a":1,"b":{"a":[2]}} and "a", the 1 is skipped and "[2]" is returned.
     */
    public static Optional<String> getNodeElementsFromString(String data, String paramName) throws IOException {
        JsonFactory factory = new JsonFactory();
        try (JsonParser parser = factory.createParser(data)) {
            ObjectMapper mapper = new ObjectMapper();
            parser.setCodec(mapper);

            while (true) {
                parser.nextToken();
                // Reaching the end of input closes the parser, which ends the loop when no field
                // matches.
                if (parser.isClosed()) {
                    break;
                }
                if (Objects.nonNull(parser.getCurrentName()) && Boolean.TRUE.equals(parser.getCurrentName().equals(paramName))) {
                    if (Boolean.FALSE.equals(parser.currentToken().isStructStart())) {
                        continue;
                    }
                    JsonNode node = parser.readValueAsTree();
                    // readValueAsTree consumes the whole structure, so the text holds the complete
                    // nested value.
                    return Optional.ofNullable(node.toString());
                }
            }
            return Optional.empty();
        }
    }

    public static String toJsonString(Object object) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public static String map2json(Map<?, ?> map) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            return objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw ServerException.wrap2ServerException(e);
        }
    }

    /**
     * Вернуть map из строки json
     */
    public static Map json2Map(String jsonString) {
        // Null, empty text and the literal "null" give an empty map without parsing.
        if (jsonString == null || "".equals(jsonString) || "null".equals(jsonString)) {
            return new HashMap<>();
        }

        Map<String, Object> map = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();

        try {
            // On a parse failure map keeps its empty starting value, so callers cannot tell bad
            // JSON from an empty object.
            map = mapper.readValue(jsonString, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.error("Parse error with message = "
                    + e.getMessage() + ", in json = " + jsonString);
        }

        return map;
    }

    public static <T> T json2ClassInstance(String jsonString, final Class<T> clazz) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.readValue(jsonString, clazz);
        } catch (Exception e) {
            log.error("Parse error with message = "
                    + e.getMessage() + ", in json = " + jsonString);
            throw new ServerException(e);
        }
    }

    public static List<Object> json2List(String jsonString) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        // Only a top-level JSON array is accepted; elements take Jackson's default types, with
        // objects becoming maps.
        return mapper.readValue(jsonString, List.class);
    }
}
