package ru.ip.server.search.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.TestDatabase;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;
import stubs.search.ElasticsearchStandIn;

/**
 * Access groups (a text-searchable system entity here) are queued for indexing, indexed by the queue and found
 * by a word of their names, with the embedded index and with the Elasticsearch stand-in.
 */
class TextIndexQueueTest {

    private static TestDatabase db;
    private static HttpServer elasticsearch;

    @BeforeAll
    static void start() throws Exception {
        db = TestDatabase.create();
        try (Connection c = DriverManager.getConnection(db.url(), "postgres", ""); Statement st = c.createStatement()) {
            st.execute("UPDATE system.ipentitytype SET is_text_search_on = 1 WHERE entitytype_id = 9");
            st.execute("INSERT INTO system.ipaccessgroup (accessgroup_id, display_name, workspace_id, is_active) VALUES "
                    + "(1, 'Pump repair team', 1, 1), (2, 'Painters', 1, 1), (3, 'Pump stock', 1, 1)");
        }
        HibernateUtil.startSystemFactory();
        HibernateUtil.start();
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        elasticsearch = ElasticsearchStandIn.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        elasticsearch.stop(0);
        db.close();
    }

    private static void useProvider(String settings) throws Exception {
        Path properties = Paths.get(System.getProperty("jboss.server.config.dir"), SystemProperties.SYSTEM_PROPERTIES_FILE_NAME);
        Files.write(properties, settings.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        SystemProperties.getInstance().load(properties.toString());
    }

    private static List<Integer> indexAllAndSearch(String phrase) {
        for (Integer id : new Integer[]{1, 2, 3}) {
            TextIndexQueue.createAddTask(QueryUtils.getRecordById(9, id));
        }
        TextIndexQueue.processQueue();
        assertTrue(QueryUtils.select().from("TextIndexQueue").getRecordList().isEmpty(), "processed tasks leave the queue");
        return TextIndexSearcherFactory.getIndexSearcher().searchGlobal(phrase).stream()
                .map(TextSearchResult::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void embeddedIndexFindsRecordsByWord() throws Exception {
        useProvider("\ntextSearchProvider=EMBEDDED\nipDataPath=" + Files.createTempDirectory("ipdata") + "\n");
        assertEquals(List.of(1, 3), indexAllAndSearch("pump"));
        assertEquals(List.of(), TextIndexSearcherFactory.getIndexSearcher().searchGlobal("welders"));
    }

    @Test
    void elasticsearchFindsRecordsByWord() throws Exception {
        useProvider("\ntextSearchProvider=ELASTIC_SEARCH\ntextSearchEngineUrl=http://127.0.0.1:" + elasticsearch.getAddress().getPort() + "\n");
        assertEquals(List.of(2), indexAllAndSearch("painters"));
        assertEquals(List.of(), TextIndexSearcherFactory.getIndexSearcher().searchGlobal("welders"));
    }
}
