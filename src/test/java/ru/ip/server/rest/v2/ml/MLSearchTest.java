package ru.ip.server.rest.v2.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.TextSearchUtils;
import stubs.search.NeuralSearchStandIn;

/**
 * The ML search (GET /v2/ml/search/{entityType}/{entityId}) with the neural network search stand-in: the records
 * that share words with the given one, after the table is indexed there.
 */
class MLSearchTest {

    /**
     * Turns each element of the reply's JSON array into "id displayName", so whole result lists
     * can be compared in one assertion; the reply body is the assertion message when the status is
     * not 200.
     */
    private static List<String> search(RestTestSupport rest, int id) throws Exception {
        RestTestSupport.Reply reply = rest.get("/v2/ml/search/AccessGroup/" + id);
        assertEquals(200, reply.status, reply.body);
        List<String> found = new ArrayList<>();
        new ObjectMapper().readTree(reply.body).forEach(r -> found.add(r.path("id").asInt() + " " + r.path("displayName").asText()));
        return found;
    }

    @Test
    void similarRecordsAreFound() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start();
             Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             Statement st = c.createStatement()) {
            st.execute("INSERT INTO system.ipaccessgroup (accessgroup_id, display_name, workspace_id, is_active) VALUES "
                    + "(11, 'Pump repair team', 1, 1), (12, 'Painters', 1, 1), (13, 'Pump stock', 1, 1)");
            HttpServer service = NeuralSearchStandIn.start(0, rest.db().url() + "?user=postgres");
            try {
                // The real port is read back from the bound address.
                RestTestSupport.setting("textSearchEngineUrl", "http://127.0.0.1:" + service.getAddress().getPort() + "/");
                TextSearchUtils.reindexTable("AccessGroup");
                // 11 "Pump repair team" shares "Pump" only with 13, and is not returned for
                // itself; 12 "Painters" shares no word with anything.
                assertEquals(List.of("13 Pump stock"), search(rest, 11));
                assertEquals(List.of(), search(rest, 12));
                // two searches in one context each get their own record's results
                SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
                TextSearchUtils.searchFromEntity("AccessGroup", 11);
                // The first hit of the second call must be record 11, not a result left over from
                // the call for 11.
                assertEquals(11, TextSearchUtils.searchFromEntity("AccessGroup", 13).get(0).getId());
            } finally {
                service.stop(0);
            }
        }
    }
}
