/*
 * Walks one citype record through the case exchange API on a freshly started server. The create
 * call returns the new id, and that id addresses the later read, update and delete calls. A search
 * by shortname finds the record before deletion and returns an empty list after it.
 */
package ru.ip.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestSupport;

/**
 * The case exchange API (/xapi/entity/...): a record created, read by id, updated by the id of its path, found by a
 * search, deleted.
 */
class CaseExchangeRestServiceTest {

    @Test
    void recordIsCreatedReadSearchedAndDeleted() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.Reply created = rest.post("/xapi/entity/citype/create", "{\"shortname\":\"router\",\"displayname\":\"Router\"}");
            assertEquals(200, created.status, created.body);
            // The create reply's body is the bare id, which every later path uses.
            String id = created.body;

            RestTestSupport.Reply read = rest.get("/xapi/entity/citype/rows/" + id);
            assertEquals(200, read.status, read.body);
            assertTrue(read.body.contains("\"displayname\":\"Router\""), read.body);

            RestTestSupport.Reply updated = rest.put("/xapi/entity/citype/row/" + id, "{\"displayname\":\"Core router\"}");
            assertEquals(200, updated.status, updated.body);
            // The update answers with the same id it was given in the path.
            assertEquals(id, updated.body);
            assertTrue(rest.get("/xapi/entity/citype/rows/" + id).body.contains("\"displayname\":\"Core router\""));

            // The search expression is URL-encoded because it contains = and quotes.
            String search = URLEncoder.encode("shortname='router'", StandardCharsets.UTF_8);
            RestTestSupport.Reply found = rest.get("/xapi/entity/citype?search=" + search);
            assertEquals(200, found.status, found.body);
            assertTrue(found.body.contains("\"citypeid\":" + id), found.body);

            assertEquals(200, rest.post("/xapi/entity/citype/delete/" + id, "{}").status);
            // Whitespace is stripped so the empty JSON array matches however the reply is
            // formatted.
            assertEquals("[]", rest.get("/xapi/entity/citype?search=" + search).body.replaceAll("\\s", ""));
        }
    }
}
