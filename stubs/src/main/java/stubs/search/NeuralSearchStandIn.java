package stubs.search;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the neural network search service (not a part of the product): a small in-memory HTTP
 * server on 127.0.0.1 with only the calls that ru.ip.server.search.text.NeuralNetworkSearchService makes.
 * add_new_entity_specific/ reads the rows of an entity's table from PostgreSQL (JDBC URL given at start; the SQL
 * table found by the entity's table name in system.ipentitytype, columns named as the fields: snake case joined,
 * key {table}id) and indexes their words; search/ and search_from_entity/ rank rows by the share of
 * the request's words they hold (no neural model); cluster_group groups rows of equal display name;
 * get_status/{table} reports the last indexing. Run: java stubs.search.NeuralSearchStandIn port jdbcUrl.
 */
public class NeuralSearchStandIn {

    private final String jdbcUrl;
    private final Map<String, Map<Integer, Map<String, Object>>> tables = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> statuses = new ConcurrentHashMap<>();

    private NeuralSearchStandIn(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public static HttpServer start(int port, String jdbcUrl) throws IOException {
        NeuralSearchStandIn standIn = new NeuralSearchStandIn(jdbcUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            JsonNode request = ElasticsearchStandIn.MAPPER.readTree(exchange.getRequestBody().readAllBytes());
            if (path.equals("search")) {
                List<String> types = new ArrayList<>();
                request.path("types").forEach(t -> types.add(t.asText()));
                ElasticsearchStandIn.send(exchange, 200, rank(types, request.path("request").asText(), null, false));
            } else if (path.equals("search_from_entity")) {
                String text = request.path("shortDescription").asText() + " " + request.path("description").asText() + " " + request.path("tags");
                String type = request.path("type").asText();
                ElasticsearchStandIn.send(exchange, 200, rank(List.of(type), text, request.path("entity_id").asInt(), true));
            } else if (path.equals("cluster_group")) {
                ElasticsearchStandIn.send(exchange, 200, group(request));
            } else if (path.equals("add_new_entity_specific")) {
                index(request.path("tablename").asText());
                ElasticsearchStandIn.send(exchange, 200, Map.of("status", "ok"));
            } else if (path.equals("stop_index_entity_specific")) {
                ElasticsearchStandIn.send(exchange, 200, Map.of("status", "ok"));
            } else if (path.startsWith("get_status/") && statuses.containsKey(path.substring(11))) {
                ElasticsearchStandIn.send(exchange, 200, statuses.get(path.substring(11)));
            } else {
                ElasticsearchStandIn.send(exchange, 404, Map.of("error", "not found: " + path));
            }
        } catch (Exception e) {
            ElasticsearchStandIn.send(exchange, 500, Map.of("error", String.valueOf(e)));
        }
    }

    private void index(String table) throws Exception {
        if (!table.matches("\\w+")) {
            throw new IllegalArgumentException("bad table name " + table);
        }
        String startTime = java.time.LocalDateTime.now().toString();
        Map<Integer, Map<String, Object>> rows = new ConcurrentHashMap<>();
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement find = connection.prepareStatement("SELECT w.short_name, et.sql_table_main FROM system.ipentitytype et"
                     + " JOIN system.ipworkspace w ON w.workspace_id = et.workspace_id WHERE lower(et.table_name) = lower(?)")) {
            find.setString(1, table);
            ResultSet found = find.executeQuery();
            if (!found.next() || !(found.getString(1) + found.getString(2)).matches("\\w+")) {
                throw new IllegalArgumentException("no table " + table);
            }
            ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM " + found.getString(1) + "." + found.getString(2));
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase().replace("_", ""), rs.getObject(i));
                }
                rows.put(((Number) row.get(table.toLowerCase().replace("_", "") + "id")).intValue(), row);
            }
        }
        tables.put(table, rows);
        statuses.put(table, Map.of("is_updating", false, "processed_records", rows.size(), "total_records", rows.size(),
                "last_updated", java.time.LocalDateTime.now().toString(), "start_time", startTime));
    }

    private static String text(Map<String, Object> row) {
        StringBuilder sb = new StringBuilder();
        row.values().stream().filter(v -> v instanceof String).forEach(v -> sb.append(v).append(' '));
        return sb.toString().trim();
    }

    /**
     * Rows holding any of the words, best share first; the row itself (excludeId) is left out.
     */
    private List<Map<String, Object>> rank(List<String> types, String query, Integer excludeId, boolean withDisplayName) {
        Set<String> queryWords = new HashSet<>(ElasticsearchStandIn.words(query));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (String type : types) {
            tables.getOrDefault(type, Map.of()).forEach((id, row) -> {
                String text = text(row);
                Set<String> rowWords = new HashSet<>(ElasticsearchStandIn.words(text));
                long common = queryWords.stream().filter(rowWords::contains).count();
                if (common > 0 && !id.equals(excludeId)) {
                    Map<String, Object> hit = new LinkedHashMap<>();
                    hit.put("type", type);
                    hit.put("id", id);
                    hit.put("score", (float) common / queryWords.size());
                    hit.put("context", text.length() > 200 ? text.substring(0, 200) : text);
                    if (withDisplayName) {
                        hit.put("displayName", Objects.toString(row.get("displayname"), ""));
                    }
                    hits.add(hit);
                }
            });
        }
        hits.sort((a, b) -> Float.compare((Float) b.get("score"), (Float) a.get("score")));
        return hits;
    }

    /**
     * Rows of entity_tab that equal the filters, grouped by display name; groups of min_group_size rows or more.
     */
    private List<Map<String, Object>> group(JsonNode request) {
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        tables.getOrDefault(request.path("entity_tab").asText(), Map.of()).forEach((id, row) -> {
            for (Map.Entry<String, JsonNode> filter : (Iterable<Map.Entry<String, JsonNode>>) () -> request.path("filters").fields()) {
                Object value = row.get(filter.getKey().toLowerCase());
                if (value != null && !value.toString().equalsIgnoreCase(filter.getValue().asText())) {
                    return;
                }
            }
            groups.computeIfAbsent(Objects.toString(row.get("displayname"), "").trim().toLowerCase(), k -> new ArrayList<>()).add(id);
        });
        List<Map<String, Object>> result = new ArrayList<>();
        groups.forEach((name, ids) -> {
            if (ids.size() >= request.path("min_group_size").asInt(2)) {
                result.add(Map.of("group", name, "size", ids.size(), "ids", ids));
            }
        });
        return result;
    }
}
