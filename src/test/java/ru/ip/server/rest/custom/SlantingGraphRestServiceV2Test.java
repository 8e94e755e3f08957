package ru.ip.server.rest.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestSupport;

/**
 * The slanting graph of the example working period of the customer stand-in (stubs/db/slanting-graph.sql, loaded
 * after the shipped SQL, its class library compiled as an administrator compiles it): the working period with its
 * request, tasks, track lists, requirements and head data, the same with the SPS locations, the tasks alone; an
 * unknown working period is refused with 400.
 */
class SlantingGraphRestServiceV2Test {

    @Test
    void slantingGraphOfTheExampleWorkingPeriod() throws Exception {
        RestTestSupport.useTestWar();
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            st.execute(new String(Files.readAllBytes(Paths.get("stubs/db/slanting-graph.sql")), StandardCharsets.UTF_8));
            assertEquals("{\"1\":[]}", rest.get("/cluster/local/classlibrary/compile").body);

            RestTestSupport.Reply reply = rest.get("/v2/custom/slanting_graph/sps_location/900");
            assertEquals(200, reply.status, reply.body);
            JsonNode graph = new ObjectMapper().readTree(reply.body);
            assertEquals("Окно 01.06 08:00-16:00", graph.path("working_period").path("displayname").asText());
            assertEquals(900, graph.path("request").path("_$_pkFieldValue").asInt());
            assertEquals("Укладка путевой решётки", graph.path("tasks").get(1).path("displayname").asText());
            assertEquals("Укладка 102 км", graph.path("tasks").get(1).path("subtasks").get(0).path("displayname").asText());
            assertEquals("Стрелка № 3", graph.path("track_turnout").get(0).path("displayname").asText());
            assertEquals(11, graph.path("unusual_kms").get(0).path("pk_count").asInt());
            assertEquals("Монтёры пути: 24", graph.path("personal_daily_requirements").get(0).path("displayname").asText());
            assertEquals("Стрелка № 3", graph.path("request_turnout_to_working_periods").get(0).path("displayname").asText());
            // hopper dispensers are left out of the machine requirements
            assertEquals(2, graph.path("wp_m_req").size(), reply.body);
            assertEquals(101, graph.path("head_data").path("track_rail_distance").get(0).path("km").asInt());
            assertEquals(2, graph.path("sps_location").size(), reply.body);

            reply = rest.get("/v2/custom/slanting_graph/900/tasks");
            assertEquals(200, reply.status, reply.body);
            assertEquals(2, new ObjectMapper().readTree(reply.body).path("tasks").size(), reply.body);

            reply = rest.get("/v2/custom/slanting_graph/901");
            assertEquals(400, reply.status, reply.body);
            assertTrue(reply.body.contains("901"), reply.body);
        } finally {
            System.clearProperty("jboss.server.base.dir");
        }
    }
}
