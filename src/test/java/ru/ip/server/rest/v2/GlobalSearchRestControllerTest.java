/*
 * Checks the global text search over REST against a freshly started test server. Each test
 * switches text search to the embedded provider, turns text search on for entity types and creates
 * records through the batch API. It then drains the text index queue under the system workspace
 * context, and only after that posts a phrase to /v2/global_search. The reply's contents are read
 * for the view name of each hit.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.search.text.TextIndexQueue;
import ru.ip.server.security.SessionContextHolder;

class GlobalSearchRestControllerTest {

    @Test
    void findsRecordsOfTwoIndexedEntityTypes() throws Exception {
        // The server is opened in try-with-resources, so each test gets its own instance and
        // closes it on exit, even when an assertion fails.
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.setting("textSearchProvider", "EMBEDDED");
            // Only this setup call is checked for status 200, because a failed switch would make
            // every later search result meaningless.
            assertEquals(200, rest.post("/v2/xapi/batch/entitytype/update",
                    "[{\"shortname\":\"fieldformat\",\"istextsearchon\":true},{\"shortname\":\"loginhistory\",\"istextsearchon\":true}]").status);
            rest.post("/v2/xapi/batch/FIELDFORMAT/create", "[{\"shortname\":\"pump_gauge\",\"displayname\":\"Pump gauge\",\"fieldtype\":\"STRING\"}]");
            // Only the pump record carries the phrase; the valve record is there to be left out of
            // the hits.
            rest.post("/v2/xapi/batch/loginhistory/create", "[{\"eventname\":\"pump\"},{\"eventname\":\"valve\"}]");
            // The queue is processed under the system workspace context set here.
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            TextIndexQueue.processQueue();

            RestTestSupport.Reply reply = rest.post("/v2/global_search", "{\"searchPhrase\":\"pump\"}");
            assertEquals(200, reply.status, reply.body);
            List<String> found = new ArrayList<>();
            new ObjectMapper().readTree(reply.body).get("contents").forEach(c -> found.add(c.get("viewName").asText()));
            // Sorting with a null comparator uses natural order, so the assertion does not depend
            // on the order in which the search returns hits.
            found.sort(null);
            assertEquals(List.of("fieldformat_details", "sys_loginhistory_details"), found);
        }
    }

    @Test
    void anEmptyPhraseFindsNothing() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.setting("textSearchProvider", "EMBEDDED");
            rest.post("/v2/xapi/batch/entitytype/update", "[{\"shortname\":\"loginhistory\",\"istextsearchon\":true}]");
            rest.post("/v2/xapi/batch/loginhistory/create", "[{\"eventname\":\"pump\"}]");
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            TextIndexQueue.processQueue();

            // A matching record is indexed, yet an empty phrase is expected to answer 200 with an
            // empty contents array rather than an error.
            RestTestSupport.Reply reply = rest.post("/v2/global_search", "{\"searchPhrase\":\"\"}");
            assertEquals(200, reply.status, reply.body);
            assertEquals(0, new ObjectMapper().readTree(reply.body).get("contents").size(), reply.body);
        }
    }
}
