/*
 * Exercises the three client-script record reads with one anonymous REST stack and two signed-in
 * users. read posts a JSON body to /v2/client_utils/ plus the job name, checks the expected status
 * and parses the reply. After the admin signs in, each read returns the expected system record.
 * After the clerk, added outside the administrators group, signs in, the same three bodies get 403
 * with a message.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;

/**
 * The record reads that client scripts call (POST /v2/client_utils/get_record_by_id, get_record_by_sn, get_record_list):
 * the administrator reads the system records; a signed-in user outside the administrators group, whom the shipped
 * access map grants no system records, is refused them as the views refuse him.
 */
class ClientUtilsRestControllerTest {

    /**
     * The record is asked for by table and id; its key comes back as fieldformatid.
     */
    private static final String BY_ID = "{\"tablename\":\"FIELDFORMAT\",\"id\":2}";
    private static final String BY_SHORT_NAME = "{\"tablename\":\"ROLE\",\"sn\":\"administrator\"}";
    private static final String LIST = "{\"tablename\":\"FIELDFORMAT\",\"wherequery\":\"fieldType = 'DATE'\"}";

    @Test
    void recordsAreReadWithinTheUsersAccess() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            // Adds user 901 with login clerk, who signs in below with the password admin.
            rest.addUserOutsideAdministrators(901, "clerk");

            assertEquals(200, rest.signIn("admin", "admin").status);
            assertEquals(2, read(rest, "get_record_by_id", BY_ID, 200).at("/contents/fieldformatid").asInt());
            assertEquals(1, read(rest, "get_record_by_sn", BY_SHORT_NAME, 200).at("/contents/roleid").asInt());
            JsonNode dateFormats = read(rest, "get_record_list", LIST, 200).get("contents");
            // Exactly one field format has field type DATE, and its widget type is date.
            assertEquals(1, dateFormats.size());
            assertEquals("date", dateFormats.at("/0/widgettype").asText());

            // The second sign-in takes the place of the admin for the reads that follow.
            assertEquals(200, rest.signIn("clerk", "admin").status);
            for (String[] refused : new String[][]{{"get_record_by_id", BY_ID}, {"get_record_by_sn", BY_SHORT_NAME}, {"get_record_list", LIST}}) {
                JsonNode reply = read(rest, refused[0], refused[1], 403);
                // The refusal is checked in the text of the first user-context message as well as
                // in the status.
                assertTrue(reply.at("/userContext/messages/0/message").asText().contains("нет прав"), refused[0] + ": " + reply);
            }
        }
    }

    private static JsonNode read(RestTestSupport rest, String job, String body, int expectedStatus) throws Exception {
        Reply reply = rest.post("/v2/client_utils/" + job, body);
        assertEquals(expectedStatus, reply.status, job + ": " + reply.body);
        return new ObjectMapper().readTree(reply.body);
    }
}
