package ru.ip.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.security.SessionContextHolder;

/**
 * A fresh database on the local PostgreSQL (127.0.0.1:5432, user postgres) loaded from the shipped
 * SQL (src/main/resources/db/*.sql in name order). create() points the program's settings at it:
 * a system.properties copy with its URL (and its data folder, ipDataPath) in a temporary jboss.server.config.dir, and closes
 * any session factory still open and empties the caches. close() stops the
 * session factories, empties the caches and drops the database.
 */
public final class TestDatabase implements AutoCloseable {

    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    private static final String USER = "postgres";

    private final String name;

    private TestDatabase(String name) {
        this.name = name;
    }

    public static TestDatabase create() throws IOException, SQLException {
        TestDatabase db = new TestDatabase("iptest_" + UUID.randomUUID().toString().replace("-", ""));
        try (Connection c = DriverManager.getConnection(SERVER + "postgres", USER, "");
             Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE " + db.name);
        }
        List<Path> scripts;
        try (Stream<Path> files = Files.list(Paths.get("src/main/resources/db"))) {
            scripts = files.filter(p -> p.toString().endsWith(".sql")).sorted().collect(Collectors.toList());
        }
        try (Connection c = DriverManager.getConnection(db.url(), USER, "");
             Statement st = c.createStatement()) {
            for (Path script : scripts) {
                st.execute(new String(Files.readAllBytes(script), StandardCharsets.UTF_8));
            }
        }
        Path configDir = Files.createTempDirectory("ipconfig");
        Path properties = configDir.resolve(SystemProperties.SYSTEM_PROPERTIES_FILE_NAME);
        String settings = new String(Files.readAllBytes(Paths.get("src/main/config", SystemProperties.SYSTEM_PROPERTIES_FILE_NAME)), StandardCharsets.UTF_8);
        Files.write(properties, (settings.replaceAll("(?m)^dbConnectionUrl=.*$", "dbConnectionUrl=" + db.url())
                + "\nipDataPath=" + configDir.resolve("data") + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("jboss.server.config.dir", configDir.toString());
        SystemProperties.getInstance().load(properties.toString());
        // an earlier test's program threads live on and may have reopened a factory, or filled a cache, on its database
        HibernateUtil.shutdown();
        CacheUpdater.invalidateAllCaches();
        return db;
    }

    /** create(), then the session factories started on it as ServerStartup starts them, in the system workspace's context. */
    public static TestDatabase start() throws IOException, SQLException {
        TestDatabase db = create();
        try {
            HibernateUtil.startSystemFactory();
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            HibernateUtil.start();
            return db;
        } catch (RuntimeException | Error e) {
            db.close();
            throw e;
        }
    }

    public String url() {
        return SERVER + name;
    }

    @Override
    public void close() throws SQLException {
        HibernateUtil.shutdown();
        // the caches are static: what they hold belongs to this database
        CacheUpdater.invalidateAllCaches();
        try (Connection c = DriverManager.getConnection(SERVER + "postgres", USER, "");
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
    }
}
