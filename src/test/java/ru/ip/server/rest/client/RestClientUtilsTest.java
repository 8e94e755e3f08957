package ru.ip.server.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RestClientUtilsTest {

    @Test
    void urlEncodedJsonIsDecodedBeforeItIsRead() {
        String encoded = URLEncoder.encode("{\"city\":\"Санкт-Петербург\",\"days\":7}", StandardCharsets.UTF_8);

        assertEquals(Map.of("city", "Санкт-Петербург", "days", 7), RestClientUtils.encodedJsonToMap(encoded));
        assertEquals(Map.of(), RestClientUtils.encodedJsonToMap(null));
    }

    @Test
    void recordJsonsAreJoinedIntoOneArray() {
        String json = RestClientUtils.listToJson(List.of(RestClientUtils.mapToJson(Map.of("id", 1)), "{\"id\":2}"));

        assertEquals("[{\"id\":1},{\"id\":2}]", json);
    }
}
