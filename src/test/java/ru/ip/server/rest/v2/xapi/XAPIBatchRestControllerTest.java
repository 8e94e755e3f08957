/*
 * Exercises the xapi batch create, save and update endpoints for citype, where records are matched
 * by shortname. Each reply carries one status per item in "items", read by statuses, so a failing
 * item is reported next to succeeding ones without failing the whole request. The first test
 * checks the merge by reading the table directly under the system context. The second test makes
 * one item fail against the existing record and checks that the other item still saves.
 */
package ru.ip.server.rest.v2.xapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

/**
 * Batch save over a table reconciled by shortName: an existing record is merged, a new one created;
 * an update item without the reconciliation field is refused on its own.
 */
class XAPIBatchRestControllerTest {

    @Test
    void saveMergesTheExistingRecordCreatesTheNewOneAndUpdateRefusesAnItemWithoutKey() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.Reply created = rest.post("/v2/xapi/batch/citype/create",
                    "[{\"shortname\":\"server\",\"displayname\":\"Server\"}]");
            assertEquals(200, created.status, created.body);

            RestTestSupport.Reply saved = rest.post("/v2/xapi/batch/citype/save",
                    "[{\"shortname\":\"server\",\"displayname\":\"Servers\"},{\"shortname\":\"switch\",\"displayname\":\"Switches\"}]");
            assertEquals(200, saved.status, saved.body);
            // "server" already exists and is merged, while "switch" is new and is inserted; both
            // report SUCCESS.
            assertEquals(List.of("SUCCESS", "SUCCESS"), statuses(saved));

            // The direct query runs outside a REST request, so it needs its own context.
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            List<EntityDTO> rows = QueryUtils.select().from("citype").where("1=1").orderBy("ciTypeId").getRecordList();
            // Two rows, not three, which shows that save updated "server" instead of inserting a
            // duplicate.
            assertEquals(2, rows.size());
            assertEquals("server", rows.get(0).getShortName());
            // The merged row has the name from save, not the one from create.
            assertEquals("Servers", rows.get(0).getAsString("displayName"));
            assertEquals("switch", rows.get(1).getShortName());

            RestTestSupport.Reply updated = rest.post("/v2/xapi/batch/citype/update",
                    "[{\"displayname\":\"No key\"},{\"shortname\":\"switch\",\"displayname\":\"Switch\"}]");
            // The first item has no shortname and is refused with ERROR, while the second still
            // updates.
            assertEquals(List.of("ERROR", "SUCCESS"), statuses(updated));
            assertTrue(updated.body.contains("No reconciliation field values provided"), updated.body);
        }
    }

    @Test
    void saveReportsAnItemThatFailsOnTheExistingRecordAndKeepsTheOthers() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            rest.post("/v2/xapi/batch/citype/create", "[{\"shortname\":\"server\",\"displayname\":\"Server\"}]");
            RestTestSupport.Reply saved = rest.post("/v2/xapi/batch/citype/save",
                    "[{\"shortname\":\"server\",\"citypeid\":\"first\"},{\"shortname\":\"switch\",\"displayname\":\"Switch\"}]");
            assertEquals(200, saved.status, saved.body);
            assertEquals(List.of("ERROR", "SUCCESS"), statuses(saved));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> statuses(RestTestSupport.Reply reply) throws Exception {
        // The reply is read as a raw Map, hence the unchecked cast of its "items" list.
        List<Map<String, Object>> items = (List<Map<String, Object>>) new ObjectMapper().readValue(reply.body, Map.class).get("items");
        return items.stream().map(i -> i.get("status")).collect(java.util.stream.Collectors.toList());
    }
}
