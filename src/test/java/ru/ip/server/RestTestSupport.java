package ru.ip.server;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.joda.time.DateTime;

import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.ApplicationRest;
import ru.ip.server.startup.ServerStartup;

/**
 * In-process REST for tests: a fresh TestDatabase, the program started as the servlet container starts it
 * (ServerStartup through its ServletContextEvent), a RESTEasy dispatcher on rest/ApplicationRest's classes
 * and the administrator signed in through /login. Paths are relative to /json; requests carry the session
 * token in the X-AUTH header, where SecurityCheckInterceptor reads it. close() stops the program, clears its caches and
 * drops the database.
 */
public final class RestTestSupport implements AutoCloseable {

    /** Status, body (UTF-8) and the cookies of one reply. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final Map<String, NewCookie> cookies;

        Reply(MockHttpResponse response) {
            status = response.getStatus();
            body = new String(response.getOutput(), StandardCharsets.UTF_8);
            cookies = new HashMap<>();
            response.getNewCookies().forEach(c -> cookies.put(c.getName(), c));
        }
    }

    private final TestDatabase db;
    private final ServerStartup startup = new ServerStartup();
    private final ServletContextEvent event;
    private final Dispatcher dispatcher;
    private String token;

    private RestTestSupport(TestDatabase db) {
        this.db = db;
        event = new ServletContextEvent(proxy(ServletContext.class));
        startup.contextInitialized(event);
        ResteasyDeployment deployment = new ResteasyDeployment();
        deployment.setApplication(new ApplicationRest());
        deployment.start();
        dispatcher = deployment.getDispatcher();
        dispatcher.getDefaultContextObjects().put(HttpServletRequest.class, proxy(HttpServletRequest.class));
    }

    /** Starts the program on a fresh database and signs in as admin/admin. */
    public static RestTestSupport start() throws Exception {
        RestTestSupport rest = startAnonymous();
        Reply reply = rest.signIn("admin", "admin");
        if (reply.status != 200) {
            rest.close();
            throw new IllegalStateException("admin sign-in failed: " + reply.status + " " + reply.body);
        }
        return rest;
    }

    /** Starts the program on a fresh database, nobody signed in. */
    public static RestTestSupport startAnonymous() throws Exception {
        TestDatabase db = TestDatabase.create();
        try {
            // close() waits this long for each daemon thread to stop (30 s by default)
            setting("daemonJobShutdownTimeout", "1000");
            return new RestTestSupport(db);
        } catch (Exception | Error e) {
            db.close();
            throw e;
        }
    }

    /** Sets one key of the test database's settings (system.properties) and reloads them; the next TestDatabase starts anew. */
    public static void setting(String key, String value) throws IOException {
        Path settings = Paths.get(System.getProperty("jboss.server.config.dir"), SystemProperties.SYSTEM_PROPERTIES_FILE_NAME);
        Files.write(settings, ("\n" + key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        SystemProperties.getInstance().load(settings.toString());
    }

    /**
     * Points jboss.server.base.dir at a new folder holding the war that rules and the class library compile against
     * (SystemProperties.getServerWarDir): WEB-INF/classes are the test's classes, WEB-INF/lib the jar of the scripts'
     * one outside import, org.joda.time. Answers the folder; the caller clears the property.
     */
    public static Path useTestWar() throws Exception {
        Path base = Files.createTempDirectory("jboss-base");
        Path webInf = Files.createDirectories(base.resolve("deployments/ROOT.war/WEB-INF/lib")).getParent();
        Files.createSymbolicLink(webInf.resolve("classes"), Paths.get(Log.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        Files.createSymbolicLink(webInf.resolve("lib/joda-time.jar"), Paths.get(DateTime.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        System.setProperty("jboss.server.base.dir", base.toString());
        return base;
    }

    /** POST /login; on success the following requests carry the new session's token. */
    public Reply signIn(String user, String password) throws Exception {
        Reply reply = post("/login", "{\"user\":\"" + user + "\",\"password\":\"" + password + "\"}");
        if (reply.status == 200) {
            token = reply.cookies.get("security_token").getValue();
        }
        return reply;
    }

    public Reply post(String path, String json) throws Exception {
        MockHttpRequest request = MockHttpRequest.post(path).contentType(MediaType.APPLICATION_JSON_TYPE)
                .accept(MediaType.WILDCARD_TYPE).content(json.getBytes(StandardCharsets.UTF_8));
        return send(request);
    }

    public Reply put(String path, String json) throws Exception {
        return send(MockHttpRequest.put(path).contentType(MediaType.APPLICATION_JSON_TYPE)
                .accept(MediaType.WILDCARD_TYPE).content(json.getBytes(StandardCharsets.UTF_8)));
    }

    public Reply get(String path) throws Exception {
        return send(MockHttpRequest.get(path).accept(MediaType.WILDCARD_TYPE));
    }

    public Reply send(MockHttpRequest request) {
        if (token != null) {
            request.header("X-AUTH", token);
        }
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return new Reply(response);
    }

    /** The signed-in session's token (null when nobody is signed in). */
    public String token() {
        return token;
    }

    public TestDatabase db() {
        return db;
    }

    /** Adds a user with the admin's password, role and workspace who is outside the administrators group. */
    public void addUserOutsideAdministrators(int userId, String loginName) throws SQLException {
        try (Connection c = DriverManager.getConnection(db.url(), "postgres", "");
             PreparedStatement user = c.prepareStatement("INSERT INTO system.ipuser (user_id, login_name, login_pass, status,"
                     + " email_status, role_id, auth_type, usertype, workspace_id, is_active) SELECT ?, ?, login_pass, status,"
                     + " email_status, role_id, auth_type, 'USER', workspace_id, is_active FROM system.ipuser WHERE user_id = 1");
             PreparedStatement role = c.prepareStatement("INSERT INTO system.ipuserrole (user_role_id, user_id, role_id,"
                     + " workspace_id, is_active) VALUES (?, ?, 1, 1, 1)")) {
            user.setInt(1, userId);
            user.setString(2, loginName);
            user.executeUpdate();
            role.setInt(1, userId);
            role.setInt(2, userId);
            role.executeUpdate();
        }
    }

    @Override
    public void close() throws Exception {
        try {
            startup.contextDestroyed(event);
            // the caches are JVM-wide: the next test's database starts with none of this one's entries
            CacheUpdater.invalidateAllCaches();
        } finally {
            db.close();
        }
    }

    /** A servlet object that answers the remote address as 127.0.0.1, its identity to hashCode/equals, null to the rest. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            switch (method.getName()) {
                case "getRemoteAddr": return "127.0.0.1";
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == args[0];
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }
}
