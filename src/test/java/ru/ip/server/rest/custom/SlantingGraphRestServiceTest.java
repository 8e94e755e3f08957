/*
 * Inserts two task records under the system context and reads their redeployment through
 * /v2/custom/slanting_graph. The reply must carry both tasks, and an id with no task is answered
 * with 400 naming that id.
 */
package ru.ip.server.rest.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;

/**
 * The slanting graph's redeployment of two tasks through /v2/custom, which hands it to /custom; an
 * unknown task is refused with 400.
 */
class SlantingGraphRestServiceTest extends RestTestBase {

    @Test
    void redeploymentReturnsBothTasksAndRefusesAnUnknownOne() throws Exception {
        // The tasks below are inserted directly, under the system workspace context set here
        // before the first doInsert.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        int first = task("Ballast cleaning");
        int second = task("Rail grinding");

        RestTestSupport.Reply reply = rest.get("/v2/custom/slanting_graph/redeployment/" + first + "/" + second);
        assertEquals(200, reply.status, reply.body);
        JsonNode body = new ObjectMapper().readTree(reply.body);
        assertEquals("Ballast cleaning", body.path("first_task").path("displayname").asText());
        // The second task is matched by its key field. The first is matched by displayname, which
        // the reply carries in lower case although task() sets displayName.
        assertEquals(second, body.path("second_task").path("_$_pkFieldValue").asInt());

        reply = rest.get("/v2/custom/slanting_graph/redeployment/" + first + "/999999");
        assertEquals(400, reply.status);
        assertTrue(reply.body.contains("999999"), reply.body);
    }

    /**
     * Inserts a task with only a display name and returns the id that doInsert assigned.
     */
    private static int task(String name) {
        EntityDTO task = new EntityDTO("task");
        task.set("displayName", name);
        task.doInsert();
        return task.getId();
    }
}
