/*
 * Covers sign-in, sessions and customer registration over REST on a server running the shipped
 * database. Tests that sign in themselves use startAnonymous, and the one that needs an admin
 * token already signed in uses start. Several tests also open a JDBC connection to add rows or
 * move timestamps back, then check how the endpoints answer. The cases are wrong passwords and
 * lockout, deactivated users, a second sign-in ending the first session through SystemThread,
 * confirmation codes expiring after a day, and stored sessions past their expiration.
 */
package ru.ip.server.rest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.jboss.resteasy.mock.MockHttpRequest;
import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestSupport;
import ru.ip.server.RestTestSupport.Reply;
import ru.ip.server.deamon.SystemThread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserRestServiceTest {

    @Test
    void signInSessionAndSignOut() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            Reply wrong = rest.signIn("admin", "wrong");
            // A wrong password gives 401 with a plain-text message rather than JSON.
            assertEquals(401, wrong.status);
            assertEquals("Неверное имя пользователя или пароль", wrong.body);
            Reply login = rest.signIn("admin", "admin");
            assertEquals(200, login.status, login.body);
            // The session endpoint takes the token in the body; after logout the same token gets
            // 401.
            Reply session = rest.post("/auth/get/session", "{\"token\":\"" + rest.token() + "\"}");
            assertEquals(200, session.status, session.body);
            assertTrue(session.body.contains("\"loginName\":\"admin\""), session.body);
            assertEquals(200, rest.post("/logout", "{}").status);
            assertEquals(401, rest.post("/auth/get/session", "{\"token\":\"" + rest.token() + "\"}").status);
        }
    }

    @Test
    void aNewSignInEndsTheUsersEarlierSessionOnTheSystemJobsNextPass() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            // This is the token of the sign-in that start performed.
            String first = rest.token();
            // a token is signed with the second it is made in: a sign-in within the same second gets the same token
            Thread.sleep(1100);
            // This second sign-in replaces rest.token() with a new token, which is checked at the
            // end.
            assertEquals(200, rest.signIn("admin", "admin").status);
            SystemThread systemJobs = new SystemThread();
            // The earlier session is ended by the job thread's pass, not by the sign-in itself, so
            // the jobs are started here.
            systemJobs.start();
            long deadline = System.currentTimeMillis() + 30000;
            // Polls every 100 ms until the old token stops answering 200 or 30 seconds pass; the
            // assertion below fails if the time runs out.
            while (sessionStatus(rest, first) == 200 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // Stops the job thread before the final checks.
            systemJobs.interrupt();
            assertEquals(401, sessionStatus(rest, first));
            assertEquals(200, sessionStatus(rest, rest.token()));
        }
    }

    private static int sessionStatus(RestTestSupport rest, String token) throws Exception {
        return rest.post("/auth/get/session", "{\"token\":\"" + token + "\"}").status;
    }

    @Test
    void wrongPasswordsUpToTheLimitLockTheUser() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            // The settings are changed on the running server before any attempt; with a limit of
            // 2, the second wrong password locks the user.
            RestTestSupport.setting("maxFailedLoginAttempts", "2");
            RestTestSupport.setting("failedLoginLockInterval", "5");
            assertEquals(401, rest.signIn("admin", "wrong").status);
            assertEquals(401, rest.signIn("admin", "wrong").status);
            // While the lock lasts, even the right password gets 401, with a message that begins
            // with fixed text followed by when the lock ends.
            Reply locked = rest.signIn("admin", "admin");
            assertEquals(401, locked.status);
            assertTrue(locked.body.startsWith("Пользователь заблокирован до "), locked.body);
        }
    }

    @Test
    void aDeactivatedUserIsToldSoOnlyAfterTheRightPassword() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "")) {
            // Copies admin's stored password into a new DEACTIVATED user named gone, so admin is
            // the right password for gone.
            c.createStatement().execute("INSERT INTO system.ipuser (user_id, login_name, login_pass, email, status, email_status, role_id, auth_type,"
                    + " failed_login_attempts, workspace_id, is_active, short_name, created_time) SELECT 99, 'gone', login_pass, 'gone@example.com',"
                    + " 'DEACTIVATED', 'CONFIRMED', 1, 'APPLICATION', 0, 1, 1, 'gone', now() FROM system.ipuser WHERE login_name = 'admin'");
            // A wrong password gets the same message as any failed sign-in and does not reveal the
            // user's status.
            assertEquals("Неверное имя пользователя или пароль", rest.signIn("gone", "wrong").body);
            Reply deactivated = rest.signIn("gone", "admin");
            assertEquals(401, deactivated.status);
            // Only after the right password does the 401 body report the status, as JSON.
            assertTrue(deactivated.body.contains("\"userStatus\":\"DEACTIVATED\""), deactivated.body);
        }
    }

    @Test
    void confirmationCodeOfARegisteredCustomerExpiresAfterADay() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "")) {
            // Registration answers 201 and stores a confirmation code together with its creation
            // time.
            assertEquals(201, rest.post("/customerregistration", "{\"email\":\"new.customer@example.com\"}").status);
            // Moving the creation time back two days makes the code older than a day; RETURNING
            // reads the code in the same statement.
            ResultSet code = c.createStatement().executeQuery("UPDATE system.ipuser SET confirmation_code_created_time ="
                    + " confirmation_code_created_time - interval '2 days' WHERE email = 'new.customer@example.com' RETURNING confirmation_code");
            assertTrue(code.next());
            Reply expired = rest.post("/confirmation", "{\"code\":\"" + code.getString(1) + "\"}");
            assertEquals(400, expired.status);
            // An expired code gives 400 with only a message code in the body.
            assertEquals("{\"messageCode\":\"EXPIRED_CONFIRMATION_CODE\"}", expired.body);
        }
    }

    @Test
    void aNewConfirmationEmailAfterADayBringsACodeThatConfirms() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "")) {
            assertEquals(201, rest.post("/customerregistration", "{\"email\":\"late.customer@example.com\"}").status);
            c.createStatement().execute("UPDATE system.ipuser SET confirmation_code_created_time ="
                    + " confirmation_code_created_time - interval '2 days' WHERE email = 'late.customer@example.com'");
            // Asking again after the first code has aged issues a new code, which is then read
            // back from the user's row.
            assertEquals(200, rest.post("/askforconfirmation", "{\"email\":\"late.customer@example.com\"}").status);
            ResultSet code = c.createStatement().executeQuery("SELECT confirmation_code FROM system.ipuser WHERE email = 'late.customer@example.com'");
            assertTrue(code.next());
            // The new code confirms the registration with 201.
            assertEquals(201, rest.post("/confirmation", "{\"code\":\"" + code.getString(1) + "\"}").status);
        }
    }

    @Test
    void aStoredSessionThatHasExpiredIsNotRevived() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "")) {
            // A session row for admin with the token old-token, whose expiration passed an hour
            // ago.
            c.createStatement().execute("INSERT INTO system.ipusersession (user_session_id, user_id, token, expiration, last_activity, workspace_id)"
                    + " SELECT 99, user_id, 'old-token', now() - interval '1 hour', now() - interval '2 hours', 1 FROM system.ipuser WHERE login_name = 'admin'");
            // The token is sent in the X-AUTH header; 401 shows the expired stored session is not
            // brought back to life.
            assertEquals(401, rest.send(MockHttpRequest.get("/menu").header("X-AUTH", "old-token")).status);
        }
    }
}
