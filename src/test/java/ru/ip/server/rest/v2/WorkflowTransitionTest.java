/*
 * Turns measure units (entity type 401) into a workflow table over JDBC and checks how records
 * move through views. The setup writes straight to the database, so the tests invalidate all
 * caches before any REST call. The two workflow tests also rebuild the system workspace's
 * Hibernate session factory. The workflow tests invalidate the caches again in finally, so the
 * changed metadata does not reach later tests. The kanban test uses the units table without the
 * workflow setup and checks the group restrictions of a board.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.database.HibernateUtil;

/**
 * Measure units made a workflow table with audit on (draft -approve-> approved -reopen-> draft): a transition of a
 * record through its view, the refused one that does not leave the record's step, the state, the transition buttons
 * and the history row of the update.
 */
class WorkflowTransitionTest {

    /**
     * Field rows come from a VALUES list, so n = 1..3 gives field ids 5001..5003 and short names
     * such as measureunit_workflowid. Each field format is looked up by the lower-cased type,
     * integer or string. Both transitions are MANUAL with condition true, approve from step 1 to 2
     * and reopen from 2 to 1. Unit 1 starts at step 1.
     */
    private static final String UNIT_WORKFLOW = "UPDATE system.ipentitytype SET is_workflow_on = 1, default_workflow = 'wf_unit', is_audit_on = 1 WHERE entitytype_id = 401;"
            + "INSERT INTO system.ipentityfield (entityfield_id, entitytype_id, field_name, display_name, short_name, field_type,"
            + " sql_table_name, sql_field_name, field_format_id, sql_batch, workspace_id, is_active, is_visible, is_virtual, is_array)"
            + " SELECT 5000 + n, 401, f, f, 'measureunit_' || f, t, 'ipmeasureunit', col,"
            + " (SELECT field_format_id FROM system.ipfieldformat WHERE short_name = lower(t)), 0, 1, 1, 1, 0, 0 FROM (VALUES"
            + " (1, 'workflowid', 'INTEGER', 'workflow_id'), (2, 'workflowstepid', 'INTEGER', 'workflow_step_id'),"
            + " (3, 'workflowstepname', 'STRING', 'workflow_step_name')) v(n, f, t, col);"
            + "ALTER TABLE system.ipmeasureunit ADD workflow_id integer, ADD workflow_step_id integer, ADD workflow_step_name varchar(255);"
            + "INSERT INTO system.ipworkflow (workflow_id, short_name, display_name, first_step_id, workspace_id, is_active) VALUES (1, 'wf_unit', 'Units', 1, 1, 1);"
            + "INSERT INTO system.ipworkflowstep (workflowstep_id, workflow_id, short_name, internal_name, workspace_id, is_active) VALUES"
            + " (1, 1, 'draft', 'draft', 1, 1), (2, 1, 'approved', 'approved', 1, 1);"
            + "INSERT INTO system.ipworkflowtransition (workflowtransition_id, workflow_id, short_name, from_wf_step_id, to_wf_step_id, transition_type, transition_strategy, transition_condition,"
            + " sort_order, workspace_id, is_active) VALUES (1, 1, 'approve', 1, 2, 'MANUAL', 'ALL', 'true', 1, 1, 1), (2, 1, 'reopen', 2, 1, 'MANUAL', 'ALL', 'true', 2, 1, 1);"
            + "INSERT INTO system.ipmeasureunit (measure_unit_id, display_name, workflow_id, workflow_step_id, short_name, workspace_id, is_active)"
            + " VALUES (1, 'Metre', 1, 1, 'metre', 1, 1);"
            + "INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, table_name, view_name, short_name, display_name, display_type,"
            + " usage_type, key_field, workspace_id, is_active) VALUES (600, 401, 'measureunit', 'units', 'units', 'Units', 'details', 'default', 'measureunitid', 1, 1)";

    @Test
    void recordMovesThroughWorkflowTransitionAndItsUpdateIsAudited() throws Exception {
        // The outer try makes the cache invalidation in finally run even if starting the server or
        // the setup fails.
        try {
            try (RestTestSupport rest = RestTestSupport.start();
                 Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
                 Statement st = c.createStatement()) {
                st.execute(UNIT_WORKFLOW);
                CacheUpdater.invalidateAllCaches();
                // The session factory is rebuilt after the table gained three columns and field
                // metadata.
                HibernateUtil.reloadSessionFactory(Constants.SYSTEM_WORKSPACE_ID);

                // reopen does not leave the record's step (draft)
                Reply refused = rest.post("/v2/view/units/transition/reopen", "{\"fields\":{\"measureunitid\":1}}");
                // reopen starts at step 2 while the record stands at step 1, so the refusal is
                // expected as 500 with a message naming transition 2 and step 1.
                assertEquals(500, refused.status);
                assertTrue(refused.body.contains("Переход 2 не предусмотрен из текущего шага 1"), refused.body);

                // approve moves the record from draft (1) to approved (2), which the database read
                // below confirms.
                Reply moved = rest.post("/v2/view/units/transition/approve", "{\"fields\":{\"measureunitid\":1}}");
                assertEquals(200, moved.status, moved.body);
                try (ResultSet rs = st.executeQuery("SELECT workflow_step_id FROM system.ipmeasureunit WHERE measure_unit_id = 1")) {
                    assertTrue(rs.next());
                    assertEquals(2, rs.getInt(1));
                }
                Reply state = rest.get("/v2/workflow/entity/measureunit/1");
                assertEquals(200, state.status, state.body);
                JsonNode states = new ObjectMapper().readTree(state.body).get("states");
                // The record's current step is CURRENT, and a step it has left is VISITED.
                assertEquals("CURRENT", states.get("approved").get("status").asText());
                assertEquals("VISITED", states.get("draft").get("status").asText());
                // the transitions allowed from the record's step to draft: the buttons of the view
                Reply buttons = rest.get("/v2/workflow/get_transition_buttons/view/units/id/1/from/approved/to/draft");
                assertEquals(200, buttons.status, buttons.body);
                // The path names the view, record id and source and target steps; only reopen goes
                // from approved to draft.
                JsonNode list = new ObjectMapper().readTree(buttons.body).get("buttons");
                assertEquals(1, list.size());
                assertEquals("reopen", list.get(0).get("transitionName").asText());
                // is_audit_on set in the setup yields a history row for the step change, with old
                // value 1 and new value 2 as text.
                try (ResultSet rs = st.executeQuery("SELECT old_value_text, new_value_text FROM system.history"
                        + " WHERE entitytype_id = 401 AND entity_id = 1 AND event_type = 'UPDATE' AND field_name = 'workflowstepid'")) {
                    assertTrue(rs.next());
                    assertEquals("1", rs.getString(1));
                    assertEquals("2", rs.getString(2));
                }
            }
        } finally {
            // the measure units of this test leave no cached metadata to the tests after it
            CacheUpdater.invalidateAllCaches();
        }
    }

    /** A kanban view of measure units whose move from "todo" to "done" a group restriction refuses. */
    @Test
    void kanbanGroupRestrictionsOfRecordMove() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            st.execute("INSERT INTO system.ipmeasureunit (measure_unit_id, display_name, short_name, workspace_id, is_active) VALUES (1, 'Metre', 'metre', 1, 1);"
                    + "INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, table_name, view_name, short_name, display_name, display_type,"
                    + " usage_type, key_field, details_display_id, workspace_id, is_active) VALUES (601, 401, 'measureunit', 'unitboard', 'unitboard', 'Units', 'kanban', 'default', 'measureunitid', 601, 1, 1);"
                    + "INSERT INTO system.sys_kanban_groups (kanban_group_id, display_id, sysname, displayname, sortorder, workspace_id, is_active)"
                    + " VALUES (1, 601, 'todo', 'To do', 1, 1, 1), (2, 601, 'done', 'Done', 2, 1, 1);"
                    + "INSERT INTO system.sys_group_restrictions (group_restriction_id, display_settings_id, group_in, group_out, condition, workspace_id, is_active)"
                    + " VALUES (1, 601, 'todo', 'done', 'false', 1, 1)");
            // The kanban rows were written past the program, so cached display metadata is dropped
            // before the request.
            CacheUpdater.invalidateAllCaches();

            Reply reply = rest.post("/v2/view/unitboard/allowTransition", "{\"fields\":{\"measureunitid\":1,\"group_sysname_old\":\"todo\"}}");
            assertEquals(200, reply.status, reply.body);
            JsonNode restrictions = new ObjectMapper().readTree(reply.body).get("contents").get("grouprestrictions");
            assertTrue(restrictions.get("todo").asBoolean());
            assertFalse(restrictions.get("done").asBoolean());
        }
    }

    /** approved has two automatic transitions whose conditions both hold: the first one alone moves the record. */
    @Test
    void onlyTheFirstOfTwoHoldingAutomaticTransitionsRuns() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            // UNIT_WORKFLOW ends without a semicolon, so one is prepended. Steps archived (3) and
            // closed (4) are added, with AUTOMATIC transitions archive and close from approved,
            // both with condition true.
            st.execute(UNIT_WORKFLOW + ";INSERT INTO system.ipworkflowstep (workflowstep_id, workflow_id, short_name, internal_name, workspace_id, is_active)"
                    + " VALUES (3, 1, 'archived', 'archived', 1, 1), (4, 1, 'closed', 'closed', 1, 1);"
                    + "INSERT INTO system.ipworkflowtransition (workflowtransition_id, workflow_id, short_name, from_wf_step_id, to_wf_step_id, transition_type,"
                    + " transition_strategy, transition_condition, sort_order, workspace_id, is_active)"
                    + " VALUES (3, 1, 'archive', 2, 3, 'AUTOMATIC', 'ALL', 'true', 3, 1, 1), (4, 1, 'close', 2, 4, 'AUTOMATIC', 'ALL', 'true', 4, 1, 1)");
            CacheUpdater.invalidateAllCaches();
            // Rebuilt for the same reason as in the first test: the setup altered the units table.
            HibernateUtil.reloadSessionFactory(Constants.SYSTEM_WORKSPACE_ID);

            Reply moved = rest.post("/v2/view/units/transition/approve", "{\"fields\":{\"measureunitid\":1}}");
            assertEquals(200, moved.status, moved.body);
            try (ResultSet rs = st.executeQuery("SELECT workflow_step_id FROM system.ipmeasureunit WHERE measure_unit_id = 1")) {
                assertTrue(rs.next());
                // After approve reaches step 2, only archive runs, ending at step 3; it comes
                // first by both id and sort_order.
                assertEquals(3, rs.getInt(1));
            }
        } finally {
            // Cached metadata of these units is dropped here, whether the test passed or failed.
            CacheUpdater.invalidateAllCaches();
        }
    }
}
