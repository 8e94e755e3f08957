/*
 * Signs in as admin on an anonymous server and reads the menu. The sign-in reply points to the
 * role's first item, and /menu returns a root named Administration whose children, in order, are
 * the login history and field format entries.
 */
package ru.ip.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestSupport;

class MenuRestServiceTest {

    @Test
    void signInOpensTheRolesFirstItemAndTheMenuComesBackAsATree() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            RestTestSupport.Reply login = rest.signIn("admin", "admin");
            // The href in the sign-in reply equals the first child's href checked below.
            assertEquals("#/sys_loginhistory", new ObjectMapper().readTree(login.body).get("href").asText(), login.body);

            RestTestSupport.Reply reply = rest.get("/menu");
            assertEquals(200, reply.status, reply.body);
            JsonNode menu = new ObjectMapper().readTree(reply.body);
            assertEquals("Administration", menu.get("menuName").asText());
            List<String> items = new ArrayList<>();
            menu.get("children").forEach(c -> items.add(c.get("menuName").asText() + " " + c.get("href").asText()));
            // Comparing with List.of checks the order of the items as well as the items
            // themselves.
            assertEquals(List.of("Login history #/sys_loginhistory", "Field formats #/fieldformat_list"), items);
        }
    }
}
