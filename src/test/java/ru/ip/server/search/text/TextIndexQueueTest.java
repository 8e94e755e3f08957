package ru.ip.server.search.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.TestDatabase;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.request.GlobalSearchRequest;
import ru.ip.server.rest.v2.response.GlobalSearchResponse;
import ru.ip.server.rest.v2.response.dto.GlobalSearchResultDTO;
import ru.ip.server.rest.v2.service.GlobalSearchDataService;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;
import stubs.search.ElasticsearchStandIn;

/**
 * Access groups (a text-searchable system entity here), written through EntityDTO, are queued for indexing,
 * indexed by the queue and found by a word of their names - by the global search and by a text condition of a
 * query - with the embedded index and with the Elasticsearch stand-in; a deleted one is no longer found.
 */
class TextIndexQueueTest {

    private static TestDatabase db;
    private static HttpServer elasticsearch;

    @BeforeAll
    static void start() throws Exception {
        db = TestDatabase.create();
        try (Connection c = DriverManager.getConnection(db.url(), "postgres", ""); Statement st = c.createStatement()) {
            // Done over JDBC before Hibernate starts, so the entity type is already
            // text-searchable when the factories start.
            st.execute("UPDATE system.ipentitytype SET is_text_search_on = 1 WHERE entitytype_id = 9");
            st.execute("INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, view_name, display_type, usage_type,"
                    + " workspace_id, is_active) VALUES (751, 9, 'accessgroup_details', 'details', 'default', 1, 1)");
        }
        // The system factory is started before the general one, as written.
        HibernateUtil.startSystemFactory();
        HibernateUtil.start();
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        // Port 0 gives a free port, which is read back in elasticsearchFindsRecordsByWord.
        elasticsearch = ElasticsearchStandIn.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        elasticsearch.stop(0);
        db.close();
    }

    private static List<EntityDTO> write(String... names) {
        List<EntityDTO> groups = new ArrayList<>();
        for (String name : names) {
            EntityDTO group = new EntityDTO(EntityNameConstants.ACCESSGROUP);
            group.set("displayName", name);
            group.doInsert();
            groups.add(group);
        }
        // Inserts only queue tasks; this call indexes them now, and the assertion confirms that
        // every task was removed.
        TextIndexQueue.processQueue();
        assertTrue(QueryUtils.select().from("TextIndexQueue").getRecordList().isEmpty(), "processed tasks leave the queue");
        return groups;
    }

    /** The global search of GlobalSearchDataService: the titles (records' names) of what it finds. */
    private static List<String> globalSearch(String phrase) {
        GlobalSearchRequest request = new GlobalSearchRequest();
        request.setSearchPhrase(phrase);
        // Titles are sorted so the comparison ignores the order of hits.
        return ((GlobalSearchResponse) new GlobalSearchDataService().getData(request)).getContents().stream()
                .map(GlobalSearchResultDTO::getTitle).sorted().collect(Collectors.toList());
    }

    /** A text condition in a query (QueryBuilder asks the index for the ids). */
    private static List<String> querySearch(String word) {
        return QueryUtils.select().from(EntityNameConstants.ACCESSGROUP).whereText("displayName", word).getRecordList()
                .stream().map(r -> r.getAsString("displayName")).sorted().collect(Collectors.toList());
    }

    @Test
    void embeddedIndexFindsRecordsByWord() throws Exception {
        RestTestSupport.setting("textSearchProvider", "EMBEDDED");
        List<EntityDTO> groups = write("Pump repair team", "Painters", "Pump stock");
        // Lower-case "pump" finds both "Pump" records, while "Painters" is left out.
        assertEquals(List.of("Pump repair team", "Pump stock"), globalSearch("pump"));
        // The query condition returns only records whose displayName holds the word.
        assertEquals(List.of("Pump stock"), querySearch("stock"));
        assertEquals(List.of(), globalSearch("welders"));
        assertEquals(List.of(), querySearch("welders"));
        // The delete queues a removal from the index, which needs the processQueue call that
        // follows before the record disappears from results.
        groups.get(2).doDelete();
        TextIndexQueue.processQueue();
        assertEquals(List.of("Pump repair team"), globalSearch("pump"));
    }

    @Test
    void elasticsearchFindsRecordsByWord() throws Exception {
        RestTestSupport.setting("textSearchProvider", "ELASTIC_SEARCH");
        RestTestSupport.setting("textSearchEngineUrl", "http://127.0.0.1:" + elasticsearch.getAddress().getPort());
        write("Boiler repair team", "Welders");
        assertEquals(List.of("Welders"), globalSearch("welders"));
        assertEquals(List.of("Boiler repair team"), querySearch("repair"));
        assertEquals(List.of(), globalSearch("plumbers"));
    }
}
