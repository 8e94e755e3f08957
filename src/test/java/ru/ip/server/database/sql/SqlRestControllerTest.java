/*
 * Creates a table entity type through the REST API, activates it and removes its updatedtime
 * field. It then asks /v2/sql/generate for that table and expects a 500 naming the missing fields.
 * It also checks that the failed request leaves no session context on the test thread.
 */
package ru.ip.server.database.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.ip.server.Constants;
import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.support.TableUtils;
import ru.ip.server.utils.EntityTypeUtils;

/** The generated search queries of /v2/sql/generate refuse a table without both timestamp fields. */
class SqlRestControllerTest extends RestTestBase {

    @Test
    void tableWithoutUpdatedTimeIsRefusedAndTheThreadKeepsNoContext() throws Exception {
        // The body of the create reply is the new entity type id, which the later path, JSON and
        // Integer.valueOf use.
        String type = rest.post("/xapi/entity/entitytype/create", "{\"tableName\":\"sys_sql_plain\",\"dsType\":\"table\",\"baseEntityTypeId\":"
                + EntityTypeUtils.BASE_DATA_ET_ID + "}").body;
        assertEquals(200, rest.put("/xapi/entity/entitytype/row/" + type, "{\"entityTypeId\":" + type + ",\"isActive\":true}").status);
        // TableUtils.deleteEntityField runs under a system context set on this thread.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        TableUtils.deleteEntityField(Integer.valueOf(type), "updatedtime");
        // The context is cleared at once, so the final assertNull sees only what the request
        // itself left behind.
        SessionContextHolder.cleanup();

        RestTestSupport.Reply reply = rest.get("/v2/sql/generate?tablenames=sys_sql_plain&context=1");
        assertEquals(500, reply.status, reply.body);
        assertTrue(reply.body.contains("Table 'sys_sql_plain' doesn't have necessary fields"), reply.body);
        assertNull(SessionContextHolder.getContext());
    }
}
