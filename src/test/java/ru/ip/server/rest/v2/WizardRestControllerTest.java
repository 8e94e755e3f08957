package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;

/**
 * A wizard that fills a measure unit: step 1 requires displayName, the AUTOMATIC step 2 names the next step, the move
 * to the FINAL step 3 saves the record.
 */
class WizardRestControllerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void wizardRunsFromStartThroughTransitionToItsEnd() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            st.execute("INSERT INTO system.ipwizard (wizard_id, short_name, entitytype_id, first_step_id, workspace_id, is_active) VALUES (1, 'w_unit', 401, 1, 1, 1);"
                    + "INSERT INTO system.ipwizard_step (wizard_step_id, short_name, wizard_id, step_type, required_fields, automatic_step_calculation,"
                    + " workspace_id, is_active) VALUES (1, 'first', 1, 'MANUAL', 'displayName', null, 1, 1),"
                    + " (2, 'check', 1, 'AUTOMATIC', null, 'automaticStepSN = \"done\"', 1, 1), (3, 'done', 1, 'FINAL', null, null, 1, 1);"
                    + "INSERT INTO system.ipwizard_transition (wizard_transition_id, short_name, wizard_id, from_step_id, to_step_id,"
                    + " is_transition_possibility, workspace_id, is_active) VALUES (1, 'to_check', 1, 1, 2, null, 1, 1), (2, 'to_done', 1, 2, 3, null, 1, 1), (3, 'blocked', 1, 1, 2, 'false', 1, 1)");

            JsonNode started = json(rest.post("/v2/wizard/start/w_unit", "{\"fields\":{}}"), 200);
            assertEquals(1, started.get("currentStepId").asInt());
            String running = started.get("entityWizardShortName").asText();

            // a required field left empty: the wizard stays on its step
            JsonNode refused = json(rest.post("/v2/wizard/transition/to_check", body(running, "")), 200);
            assertEquals(1, refused.get("currentStepId").asInt());

            json(rest.post("/v2/wizard/save/w_unit", body(running, "Metre")), 200);
            // its condition forbids the move
            assertEquals(403, rest.post("/v2/wizard/transition/blocked", body(running, null)).status);
            // the automatic step moves on by itself to the step its calculation names
            assertEquals(3, json(rest.post("/v2/wizard/transition/to_check", body(running, null)), 200).get("currentStepId").asInt());
            try (ResultSet rs = st.executeQuery("SELECT count(*) FROM system.ipmeasureunit WHERE display_name = 'Metre'")) {
                assertTrue(rs.next() && rs.getInt(1) == 1);
            }
            // the move is not allowed from the step the wizard now stands on
            assertEquals(400, rest.post("/v2/wizard/transition/to_check", body(running, "Metre")).status);

            assertEquals(200, rest.get("/v2/wizard/terminate/" + running).status);
            try (ResultSet rs = st.executeQuery("SELECT count(*) FROM system.ipentity_wizard_step")) {
                assertTrue(rs.next() && rs.getInt(1) == 0);
            }
            // a delete in the system workspace is always audited, with the query that finds the record elsewhere
            try (ResultSet rs = st.executeQuery("SELECT old_value_text FROM system.history WHERE entitytype_id = 605 AND event_type = 'DELETE'")) {
                assertTrue(rs.next());
                assertTrue(rs.getString(1).endsWith("'" + running + "'"), rs.getString(1));
            }
        }
    }

    private static String body(String running, String displayName) {
        return "{\"entityWizardStepIdOrShortName\":\"" + running + "\",\"fields\":"
                + (displayName == null ? "{}" : "{\"displayName\":\"" + displayName + "\"}") + "}";
    }

    private static JsonNode json(Reply reply, int status) throws Exception {
        assertEquals(status, reply.status, reply.body);
        return MAPPER.readTree(reply.body);
    }
}
