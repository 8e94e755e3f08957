/*
 * Runs code for a javaexec record and checks the outcome both in the progress service and on the
 * record. Each test creates a record through xapi with createJavaExec and posts the code to run.
 * It then polls the progress with waitForEnd and finally reads the record with record. All calls
 * share the rest client of RestTestBase.
 */
package ru.ip.server.support.javaexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport.Reply;

/** A developer's code runs for a javaexec record: its progress through /v2/progress, its status and log on the record. */
class JavaExecRestControllerTest extends RestTestBase {

    @Test
    void codeRunsWithProgressAndLog() throws Exception {
        int id = createJavaExec();
        // The Java string \\\" becomes \" in the JSON, which becomes " in the code that runs.
        Reply run = rest.post("/javaexec/run/" + id, "{\"code\":\"progress.setProgress(40); log.info(\\\"half way\\\");\"}");
        assertEquals(200, run.status, run.body);
        JsonNode progress = waitForEnd(id);
        assertEquals("STOPPED", progress.get("status").asText());
        // The progress reads 100 at the end, not the 40 the code set.
        assertEquals(100, progress.get("progress").asInt());
        JsonNode record = record(id);
        assertEquals("SUCCESS", record.get("status").asText());
        // The log stores the level before the message, as in "INFO half way".
        assertTrue(record.get("logmessages").asText().contains("INFO half way"), record.toString());
    }

    @Test
    void failingCodeEndsInErrorWithItsStackTrace() throws Exception {
        int id = createJavaExec();
        assertEquals(200, rest.post("/javaexec/run/" + id, "{\"code\":\"throw new IllegalStateException(\\\"broken\\\");\"}").status);
        // The progress ends in ERROR, while the record reports FAILED.
        assertEquals("ERROR", waitForEnd(id).get("status").asText());
        JsonNode record = record(id);
        assertEquals("FAILED", record.get("status").asText());
        assertTrue(record.get("logmessages").asText().contains("broken"), record.toString());
    }

    private static int createJavaExec() throws Exception {
        Reply created = rest.post("/v2/xapi/batch/javaexec/create", "[{\"displayName\":\"try\"}]");
        assertEquals(200, created.status, created.body);
        // The new id is read from the lower-case field "javaexecid" of the first item.
        return new ObjectMapper().readTree(created.body).get("items").get(0).get("fields").get("javaexecid").asInt();
    }

    private static JsonNode waitForEnd(int id) throws Exception {
        // Waits at most 100 polls of 100 ms, about 10 seconds.
        for (int i = 0; i < 100; i++) {
            JsonNode contents = new ObjectMapper().readTree(rest.get("/v2/progress/get/javaexec/" + id).body).get("contents");
            // RUNNING and NOT_STARTED both mean the run has not ended, and any other status ends
            // the wait.
            if (!"RUNNING".equals(contents.get("status").asText()) && !"NOT_STARTED".equals(contents.get("status").asText())) {
                return contents;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("javaexec " + id + " did not end");
    }

    private static JsonNode record(int id) throws Exception {
        // The record's fields are taken from "contents".
        Reply reply = rest.get("/m/entity/javaexec/" + id);
        assertEquals(200, reply.status, reply.body);
        return new ObjectMapper().readTree(reply.body).get("contents");
    }
}
