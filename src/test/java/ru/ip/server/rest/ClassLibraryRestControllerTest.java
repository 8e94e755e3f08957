package ru.ip.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestSupport;

class ClassLibraryRestControllerTest {

    @Test
    void utilsMetadataListsServerUtilityClassesWithTheirMethods() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.Reply reply = rest.get("/meta/classlibrary/utils");
            assertEquals(200, reply.status, reply.body);
            Map<String, JsonNode> byName = new HashMap<>();
            new ObjectMapper().readTree(reply.body).forEach(c -> byName.putIfAbsent(c.get("class").asText(), c));

            // ru.ip.server.utils with its subpackages, ru.ip.server.support without them, and SQLUtils alone
            assertTrue(byName.containsKey("CommonUtils"));
            assertTrue(byName.containsKey("HttpGetRequest"));
            assertTrue(byName.containsKey("TableUtils"));
            assertTrue(byName.containsKey("SQLUtils"));
            assertFalse(byName.containsKey("UnloadImportEngine"));
            assertFalse(byName.containsKey("DDLEngine"));

            Map<String, String> commonUtilsMethods = new HashMap<>();
            byName.get("CommonUtils").get("methods").forEach(m -> commonUtilsMethods.putIfAbsent(m.get("name").asText(), m.get("returnType").asText()));
            assertEquals("double", commonUtilsMethods.get("round(double, int)"));
            assertEquals("List<String>", commonUtilsMethods.get("split(String, String)"));
        }
    }
}
