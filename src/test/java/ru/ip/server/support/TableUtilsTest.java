/*
 * Moves a new table-based entity type into a freshly created workspace and checks in pg_views that
 * the workspace schema gets its view. A role and a schema are created first, a workspace is
 * created through xapi with that schema's name, and the entity type is created and then activated
 * over REST. The move runs directly under the system context with two environment flags set. The
 * context is cleaned up before the catalog is queried.
 */
package ru.ip.server.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityTypeUtils;

class TableUtilsTest {

    /** The workspace's schema belongs to its own database user, which the cluster keeps: the test drops it at the end. */
    @Test
    void movedEntityTypeGetsItsViewInTheNewWorkspace() throws Exception {
        // Eight characters of a random UUID make a lower-case name that can be used unquoted in
        // SQL and differs on each run.
        String schema = "wsmove" + UUID.randomUUID().toString().substring(0, 8);
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "")) {
            // The schema is owned by the "_ipuser" role created in the same statement.
            c.createStatement().execute("CREATE ROLE " + schema + "_ipuser LOGIN PASSWORD 'postgres';"
                    + "CREATE SCHEMA " + schema + " AUTHORIZATION " + schema + "_ipuser");
            RestTestSupport.Reply workspace = rest.post("/v2/xapi/batch/workspace/create", "[{\"shortName\":\"" + schema
                    + "\",\"displayName\":\"Move\",\"isActive\":true,\"deploymentStatus\":\"NEW\"}]");
            // Field names in the reply are lower-case, so the pointer uses "workspaceid".
            int workspaceId = new ObjectMapper().readTree(workspace.body).at("/items/0/fields/workspaceid").asInt();
            // The reply body is the new entity type id as text; it is used both in the URL and,
            // parsed, for the move.
            String type = rest.post("/xapi/entity/entitytype/create", "{\"tableName\":\"sys_moved\",\"dsType\":\"table\",\"baseEntityTypeId\":"
                    + EntityTypeUtils.BASE_DATA_ET_ID + "}").body;
            // Activates the entity type before it is moved.
            assertEquals(200, rest.put("/xapi/entity/entitytype/row/" + type, "{\"entityTypeId\":" + type + ",\"isActive\":true}").status);

            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            // Both flags are set on the context set just above, before the move reads them.
            ContextUtils.setEnvironmentVar("__is_workspace_deploying", true);
            ContextUtils.setEnvironmentVar("__skipEntityValidation", true);
            TableUtils.moveEntityTypeToWorkspace(Integer.valueOf(type), workspaceId);
            // Clears the context set for the move before the checks.
            SessionContextHolder.cleanup();

            try (ResultSet view = c.createStatement().executeQuery("SELECT definition FROM pg_views WHERE schemaname = '" + schema
                    + "' AND viewname = 'v_sys_moved'")) {
                assertTrue(view.next(), "no view after the move");
                // The view must read the table qualified by the new schema, for example
                // wsmove1a2b3c4d.sys_moved_b0.
                assertTrue(view.getString(1).contains(schema + ".sys_moved_b0"), view.getString(1));
            }
        } finally {
            // Runs after the resources of the try are closed, so it opens its own connection to
            // the cluster's postgres database.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
                c.createStatement().execute("DROP ROLE IF EXISTS " + schema + "_ipuser");
            }
        }
    }
}
