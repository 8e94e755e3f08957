/*
 * Starts the progress-model for a request record through /v2/model/run. It follows the model's
 * status through /v2/progress/get, polling until the expected value appears. The first run must
 * pass RUNNING and end as STOPPED. The second run is killed while running: the kill call answers
 * INTERRUPTED, and its progress later turns to ERROR.
 */
package ru.ip.server.external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;

/** The model stand-in (stubs/model/progress-model) runs for a request record: RUNNING, then its end; a second run is killed. */
class ModelRestControllerTest {

    @Test
    void modelRunsToItsEndAndSecondRunIsKilled() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            // The model is looked up under externalAppsLocation, set here to the absolute
            // stubs/model directory with a trailing slash.
            RestTestSupport.setting("externalAppsLocation", Paths.get("stubs/model").toAbsolutePath() + "/");
            String db = rest.db().url().replace("jdbc:postgresql://", "postgresql://postgres@");

            assertEquals(200, run(rest, 7, "request 7 2 " + db).status);
            waitForStatus(rest, 7, "RUNNING");
            waitForStatus(rest, 7, "STOPPED");

            assertEquals(200, run(rest, 8, "request 8 60 " + db).status);
            waitForStatus(rest, 8, "RUNNING");
            // The kill must answer while record 8 is still RUNNING.
            assertEquals("INTERRUPTED", status(rest.get("/v2/progress/kill/request/8")));
            // the killed model's thread records its end as an error
            waitForStatus(rest, 8, "ERROR");
        }
    }

    private static Reply run(RestTestSupport rest, int recordId, String args) throws Exception {
        // The JSON is built by string concatenation, so args must not contain a double quote.
        return rest.post("/v2/model/run", "{\"tableName\":\"request\",\"recordId\":" + recordId
                + ",\"modelName\":\"progress-model\",\"modelArgs\":\"" + args + "\"}");
    }

    private static void waitForStatus(RestTestSupport rest, int recordId, String expected) throws Exception {
        // Polls up to 100 times, 100 ms apart, for about ten seconds. It then asserts once more,
        // so a timeout fails showing the last status seen.
        for (int i = 0; i < 100 && !expected.equals(status(rest.get("/v2/progress/get/request/" + recordId))); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, status(rest.get("/v2/progress/get/request/" + recordId)));
    }

    private static String status(Reply reply) throws Exception {
        assertEquals(200, reply.status, reply.body);
        // Every status call first asserts HTTP 200, then reads contents.status from the JSON
        // reply.
        return new ObjectMapper().readTree(reply.body).get("contents").get("status").asText();
    }
}
