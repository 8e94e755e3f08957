package ru.ip.server.access;

import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shipped access map grants the system entities to the administrators group only: the same create is
 * refused to a signed-in user outside the group and done for the administrator.
 */
class EntityAccessTest {

    @Test
    void onlyTheAdministratorsGroupMayCreateSystemRecords() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            rest.addUserOutsideAdministrators(901, "clerk");
            String newRole = "[{\"shortname\":\"auditor\",\"displayname\":\"Auditor\"}]";

            assertEquals(200, rest.signIn("clerk", "admin").status);
            Reply refused = rest.post("/v2/xapi/batch/role/create", newRole);
            assertTrue(refused.body.contains("You are not authorized to create records in table role"), refused.body);

            assertEquals(200, rest.signIn("admin", "admin").status);
            Reply created = rest.post("/v2/xapi/batch/role/create", newRole);
            assertTrue(created.body.contains("\"status\":\"SUCCESS\""), created.body);
        }
    }
}
