/*
 * Tests mobile sign-in and record reads against an anonymous REST stack. mobileToken posts the
 * admin credentials with a device id to /m/auth/login and takes the token from the reply, and read
 * sends that token in the X-AUTH header. A wrong password and a nonsense token must get 401, and a
 * valid token validates as AUTHORIZED. A record read returns 200, a missing id 404, and 403 once
 * no role has a mobile role.
 */
package ru.ip.server.rest.m.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.mock.MockHttpRequest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;
import ru.ip.server.cache.CacheUpdater;

/** The mobile client signs in with a device id and reads records through /m/entity with its MOBILE token. */
class MobileRestTest {

    @Test
    void mobileSignInIsValidatedAndWrongPasswordRefused() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            assertEquals(401, rest.post("/m/auth/login", "{\"user\":\"admin\",\"password\":\"wrong\",\"deviceId\":\"d1\"}").status);
            String token = mobileToken(rest);
            Reply valid = rest.post("/m/auth/validate", "{\"token\":\"" + token + "\"}");
            assertEquals(200, valid.status, valid.body);
            assertEquals("{\"status\":\"AUTHORIZED\"}", valid.body);
            assertEquals(401, rest.post("/m/auth/validate", "{\"token\":\"nonsense\"}").status);
        }
    }

    @Test
    void recordIsReadForRoleWithMobileRoleOnly() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            String token = mobileToken(rest);
            Reply user = read(rest, token, "/m/entity/user/1");
            assertEquals(200, user.status, user.body);
            assertTrue(user.body.contains("\"loginname\":\"admin\""), user.body);
            assertEquals(404, read(rest, token, "/m/entity/user/999").status);

            try (Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
                 Statement st = c.createStatement()) {
                // The roles are changed in the database directly, so all caches are invalidated
                // next and a fresh token is taken before the read is expected to be refused with
                // 403.
                st.execute("UPDATE system.iprole SET mobile_role_id = NULL");
            }
            CacheUpdater.invalidateAllCaches();
            token = mobileToken(rest);
            assertEquals(403, read(rest, token, "/m/entity/user/1").status);
        }
    }

    private static String mobileToken(RestTestSupport rest) throws Exception {
        Reply login = rest.post("/m/auth/login", "{\"user\":\"admin\",\"password\":\"admin\",\"deviceId\":\"d1\"}");
        assertEquals(200, login.status, login.body);
        // The login reply holds a token object; its value field is the string later sent as
        // X-AUTH.
        return new ObjectMapper().readTree(login.body).get("token").get("value").asText();
    }

    private static Reply read(RestTestSupport rest, String token, String path) throws Exception {
        return rest.send(MockHttpRequest.get(path).accept(MediaType.WILDCARD_TYPE).header("X-AUTH", token));
    }
}
