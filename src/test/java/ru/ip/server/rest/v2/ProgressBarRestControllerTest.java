/*
 * Checks /v2/progress for record 7 of type request. Before anything runs, the status is
 * NOT_STARTED. A separate thread then writes RUNNING at 40 together with its own thread id and
 * sleeps, and the test reads that progress. The kill endpoint must report INTERRUPTED and end the
 * thread. The latch orders the thread's write before the test's read.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.WorkScheduleStatusUtils;

/** The progress of a model running for a request record, read and then killed through /v2/progress. */
class ProgressBarRestControllerTest {

    @Test
    void progressOfRunningModelIsReadAndKilled() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            assertEquals("NOT_STARTED", contents(rest.get("/v2/progress/get/request/7")).get("status").asText());

            // the model's thread writes its own progress, as AnyLogicModelRunnableTask does
            CountDownLatch running = new CountDownLatch(1);
            // The thread sets its own system context, because the context is set per thread, and
            // passes its own id so the kill call can reach it.
            Thread model = new Thread(() -> {
                SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
                WorkScheduleStatusUtils.setProgress("request", 7, "RUNNING", 40, Thread.currentThread().getId());
                // The latch is released only after the progress is written, so the read below
                // cannot see NOT_STARTED again.
                running.countDown();
                try {
                    // A 60-second sleep means only an interrupt can end the thread within the
                    // 5-second join.
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    // killed
                }
            });
            model.start();
            // Waits at most 10 seconds; a false result fails the test instead of hanging it.
            assertTrue(running.await(10, TimeUnit.SECONDS));
            JsonNode progress = contents(rest.get("/v2/progress/get/request/7"));
            assertEquals("RUNNING", progress.get("status").asText());
            assertEquals(40, progress.get("progress").asInt());

            assertEquals("INTERRUPTED", contents(rest.get("/v2/progress/kill/request/7")).get("status").asText());
            // The join is bounded, so a kill that did nothing fails on isAlive rather than
            // blocking the run.
            model.join(5_000);
            assertFalse(model.isAlive());
        }
    }

    private static JsonNode contents(Reply reply) throws Exception {
        assertEquals(200, reply.status, reply.body);
        // Asserts 200 and returns only the contents node of the reply.
        return new ObjectMapper().readTree(reply.body).get("contents");
    }
}
