package ru.ip.server.access;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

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
            try (Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
                 PreparedStatement user = c.prepareStatement("INSERT INTO system.ipuser (user_id, login_name, login_pass, status,"
                         + " email_status, role_id, auth_type, usertype, workspace_id, is_active) SELECT ?, ?, login_pass, status,"
                         + " email_status, role_id, auth_type, 'USER', workspace_id, is_active FROM system.ipuser WHERE user_id = 1");
                 PreparedStatement role = c.prepareStatement("INSERT INTO system.ipuserrole (user_role_id, user_id, role_id,"
                         + " workspace_id, is_active) VALUES (?, ?, 1, 1, 1)")) {
                user.setInt(1, 901);
                user.setString(2, "clerk");
                user.executeUpdate();
                role.setInt(1, 901);
                role.setInt(2, 901);
                role.executeUpdate();
            }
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
