/*
 * Checks class-library metadata and compilation through the REST API. The first test reads
 * /meta/classlibrary/utils and looks for expected utility classes and their method signatures. The
 * second inserts workspace classes straight into the database, compiles them through the local
 * cluster endpoint and calls the good class through JavaInterpreter. The third saves classes
 * through the case exchange API and expects code that does not compile to be refused both on
 * create and on update. Tests that call useTestWar clear the JBoss directory properties in
 * finally, so the tests after them start without these properties.
 */
package ru.ip.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.security.SessionContextHolder;

class ClassLibraryRestControllerTest {

    @Test
    void utilsMetadataListsServerUtilityClassesWithTheirMethods() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.Reply reply = rest.get("/meta/classlibrary/utils");
            assertEquals(200, reply.status, reply.body);
            Map<String, JsonNode> byName = new HashMap<>();
            // putIfAbsent keeps the first entry when two classes share a simple name.
            new ObjectMapper().readTree(reply.body).forEach(c -> byName.putIfAbsent(c.get("class").asText(), c));

            // ru.ip.server.utils with its subpackages, ru.ip.server.support without them, and SQLUtils alone
            assertTrue(byName.containsKey("CommonUtils"));
            assertTrue(byName.containsKey("HttpGetRequest"));
            assertTrue(byName.containsKey("TableUtils"));
            assertTrue(byName.containsKey("SQLUtils"));
            // These two classes must not appear in the utilities list.
            assertFalse(byName.containsKey("UnloadImportEngine"));
            assertFalse(byName.containsKey("DDLEngine"));

            Map<String, String> commonUtilsMethods = new HashMap<>();
            // Method names carry their parameter types, such as "round(double, int)", and map to
            // the text of the return type.
            byName.get("CommonUtils").get("methods").forEach(m -> commonUtilsMethods.putIfAbsent(m.get("name").asText(), m.get("returnType").asText()));
            assertEquals("double", commonUtilsMethods.get("round(double, int)"));
            // Generic return types keep their type argument in the text.
            assertEquals("List<String>", commonUtilsMethods.get("split(String, String)"));
        }
    }

    @Test
    void libMetadataListsTheCompiledClassesOfTheWorkspaceLibrary() throws Exception {
        // Called before the server starts; the base directory property it leads to is cleared in
        // finally.
        RestTestSupport.useTestWar();
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            // The definition is method text only; Greeter gets id 1 in workspace 1 and is active.
            st.execute("INSERT INTO system.ipclasslibrary (class_library_id, display_name, definition, workspace_id, is_active)"
                    + " VALUES (1, 'Greeter', 'public static String hello(String name) { return \"Hello \" + name; }', 1, 1)");
            assertEquals("{\"1\":[]}", rest.get("/cluster/local/classlibrary/compile").body); // no compilation errors
            // a class with a syntax error: the compile reports it and the last good classes stay
            st.execute("INSERT INTO system.ipclasslibrary (class_library_id, display_name, definition, workspace_id, is_active)"
                    + " VALUES (2, 'Broken', 'public static int one( { return 1; }', 1, 1)");
            JsonNode errors = new ObjectMapper().readTree(rest.get("/cluster/local/classlibrary/compile").body).get("1");
            // After the broken class is added, the error list for key 1 is no longer empty.
            assertFalse(errors.isEmpty(), errors.toString());
            // The interpreter runs in the system workspace's context, and Lib.Greeter still
            // resolves to the class compiled before the broken one was added.
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            assertEquals("Hello you", JavaInterpreter.evalCodeLine("Lib.Greeter.hello(\"you\")"));

            RestTestSupport.Reply reply = rest.get("/meta/classlibrary/lib");
            assertEquals(200, reply.status, reply.body);
            JsonNode classes = new ObjectMapper().readTree(reply.body);
            // Only Greeter is listed; the class that failed to compile is not among the classes
            // shown.
            assertEquals(1, classes.size(), reply.body);
            assertEquals("Greeter", classes.get(0).get("class").asText());
            Map<String, String> methods = new HashMap<>();
            classes.get(0).get("methods").forEach(m -> methods.put(m.get("name").asText(), m.get("returnType").asText()));
            assertEquals("String", methods.get("hello(String)"));
        } finally {
            System.clearProperty("jboss.server.base.dir");
        }
    }

    @Test
    void aClassThatDoesNotCompileIsRefusedOnSave() throws Exception {
        Path base = RestTestSupport.useTestWar();
        // The temp directory is placed under the test base and cleared in finally along with the
        // base directory.
        System.setProperty("jboss.server.temp.dir", base.resolve("tmp").toString());
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.Reply saved = rest.post("/xapi/entity/classlibrary/create",
                    "{\"displayname\":\"Greeter\",\"definition\":\"public static String hello() { return \\\"Hello\\\"; }\"}");
            assertEquals(200, saved.status, saved.body);

            RestTestSupport.Reply refused = rest.post("/xapi/entity/classlibrary/create",
                    "{\"displayname\":\"Broken\",\"definition\":\"public static int one( { return 1; }\"}");
            // A compile failure comes back as status 500, with the compiler's message in the body.
            assertEquals(500, refused.status, refused.body);
            assertTrue(refused.body.contains("Обнаружены ошибки при компиляции"), refused.body);

            // the saved class changed into code that does not compile is refused too
            RestTestSupport.Reply updated = rest.put("/xapi/entity/classlibrary/row/" + saved.body,
                    "{\"classlibraryid\":" + saved.body + ",\"displayname\":\"Greeter\",\"definition\":\"int x = ;\"}");
            assertEquals(500, updated.status, updated.body);
            assertTrue(updated.body.contains("Обнаружены ошибки при компиляции"), updated.body);
        } finally {
            System.clearProperty("jboss.server.base.dir");
            System.clearProperty("jboss.server.temp.dir");
        }
    }
}
