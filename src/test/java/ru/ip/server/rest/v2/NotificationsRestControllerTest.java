/*
 * Exercises the administrator's notification subscriptions, messages and publications through
 * /v2/notifications. A notification and a publication are inserted over JDBC, the unread news
 * cache is emptied, and a client message is sent and committed under the system context. Only then
 * are the REST calls made. The unread count first covers the publication and the message, and a
 * read of the full list leaves both the message list and the count empty.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;
import ru.ip.server.cache.UnreadNewsCache;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.NotificationUtils;

/**
 * The administrator's subscriptions to a notification, a message to him and a publication he has not read.
 */
class NotificationsRestControllerTest {

    /**
     * One mapper is shared by the test and json().
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void subscriptionsMessagesAndPublications() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            // Inserts notification n1, which is active and can be unsubscribed from, and one
            // publication that expires a day after now, so it is still current when read.
            st.execute("INSERT INTO system.ipnotification (notificationid, shortname, notificationname, hidefromuser, usercanunsubscribe, isactive, workspaceid)"
                    + " VALUES (1, 'n1', 'Report ready', 0, 1, 1, 1);"
                    + "INSERT INTO system.ippublication (publication_id, display_name, description, expiration_time, workspace_id, is_active)"
                    + " VALUES (1, 'News', 'Text', now() + interval '1 day', 1, 1)");
            // rows written past the program: drop what its cache updaters drop on such writes
            UnreadNewsCache.getInstance().removeAll();
            // the message as a notification writes it (no system logic, so no isShownToUser of its own)
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            // The transaction is committed before any REST call, so the message row is visible to
            // the server's reads.
            ContextUtils.openTransaction();
            // The recipient list holds user id 1.
            NotificationUtils.sendClientMessage(List.of(1), "Done", MessageType.INFO);
            ContextUtils.commit();

            JsonNode subscriptions = json(rest.get("/v2/notifications/subscriptions"));
            // the unread publication and the message
            assertEquals(2, subscriptions.get("userContext").get("unreadNewsCount").asInt());
            // n1 is expected first in contents and subscribed by default.
            assertEquals(true, subscriptions.get("contents").get(0).get("subscribed").asBoolean());
            // Unsubscribing by short name is followed by resubscribing through the bulk endpoint,
            // which takes a list of shortname/subscribed pairs.
            json(rest.post("/v2/notifications/unsubscribe/n1", "{}"));
            assertEquals(false, json(rest.get("/v2/notifications/subscriptions")).get("contents").get(0).get("subscribed").asBoolean());
            json(rest.post("/v2/notifications/subscriptions", "[{\"shortname\":\"n1\",\"subscribed\":true}]"));
            assertEquals(true, json(rest.get("/v2/notifications/subscriptions")).get("contents").get(0).get("subscribed").asBoolean());

            // The messages list holds only the message just sent.
            assertEquals(1, json(rest.get("/v2/notifications/messages")).get("contents").size());
            // The full list holds two entries: the message and the publication.
            assertEquals(2, json(rest.get("/v2/notifications/all")).get("contents").size());
            // Read after the full list, messages are empty and the unread count is 0, so reading
            // /all is what marks both as read.
            JsonNode after = json(rest.get("/v2/notifications/messages"));
            assertEquals(0, after.get("contents").size());
            assertEquals(0, after.get("userContext").get("unreadNewsCount").asInt());
        }
    }

    private static JsonNode json(Reply reply) throws Exception {
        assertEquals(200, reply.status, reply.body);
        return MAPPER.readTree(reply.body);
    }
}
