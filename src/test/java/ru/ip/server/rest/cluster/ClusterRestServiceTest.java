/*
 * Starts the REST stack without a session and checks the cluster endpoints. A value posted under
 * /cluster/storage/test is read back keyed by the local node address, and cache reset and health
 * also answer per node. Readiness answers a plain UP.
 */
package ru.ip.server.rest.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.mock.MockHttpRequest;
import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestSupport;
import ru.ip.server.SystemProperties;

class ClusterRestServiceTest {

    @Test
    void commandsAndViewsAnswerPerNodeWithoutASession() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            // Every per-node reply is keyed by this address, so the expected JSON is built from it
            // rather than from a fixed host.
            String node = SystemProperties.getInstance().getClusterNodeLocalAddress();
            MockHttpRequest write = MockHttpRequest.post("/cluster/storage/test").contentType(MediaType.TEXT_PLAIN_TYPE).content("check".getBytes());
            assertEquals(200, rest.send(write).status);
            assertEquals("{\"" + node + "\":\"check\"}", rest.get("/cluster/storage/test").body);
            assertEquals("{\"" + node + "\":true}", rest.get("/cluster/cache/reset").body);
            assertTrue(rest.get("/cluster/health").body.contains("<td>" + node + "</td>"));
            assertEquals("UP", rest.get("/cluster/readiness").body);
        }
    }
}
