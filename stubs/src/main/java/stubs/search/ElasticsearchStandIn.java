package stubs.search;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for an Elasticsearch server (not a part of the product): a small in-memory HTTP server on
 * 127.0.0.1 with only the endpoints that ru.ip.server.search.text.ElasticSearchService calls:
 * PUT/DELETE /{index}, PUT/DELETE /{index}/_doc/{id}, POST /{index,...}/_search with a bool query of
 * "match" clauses (operator and). Documents are matched by their lower-cased words and scored by the
 * number of query words they hold. Run: java stubs.search.ElasticsearchStandIn [port] (default 9200).
 */
public class ElasticsearchStandIn {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<String, Map<String, Map<String, Object>>> indices = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        ElasticsearchStandIn standIn = new ElasticsearchStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
    }

    static List<String> words(Object text) {
        return text == null ? new ArrayList<>() : Arrays.stream(text.toString().toLowerCase().split("[^\\p{L}\\p{N}]+"))
                .filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Occurrences of the query words in the text, or 0 unless every query word occurs.
     */
    static int score(Object text, String query) {
        List<String> textWords = words(text);
        int score = 0;
        for (String word : words(query)) {
            int count = (int) textWords.stream().filter(word::equals).count();
            if (count == 0) {
                return 0;
            }
            score += count;
        }
        return score;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.length == 2 && path[1].equals("_search")) {
                send(exchange, 200, search(path[0].split(","), MAPPER.readTree(body)));
            } else if (path.length == 3 && path[1].equals("_doc")) {
                Map<String, Map<String, Object>> index = indices.computeIfAbsent(path[0], k -> new ConcurrentHashMap<>());
                if (method.equals("PUT")) {
                    index.put(path[2], MAPPER.readValue(new String(body, StandardCharsets.UTF_8), Map.class));
                    // Real Elasticsearch answers a new id with 201 and "created"; this stub always
                    // sends 200 and "updated".
                    send(exchange, 200, Map.of("_id", path[2], "result", "updated"));
                } else {
                    send(exchange, index.remove(path[2]) != null ? 200 : 404, Map.of("_id", path[2]));
                }
            } else if (path.length == 1 && method.equals("PUT")) {
                boolean created = indices.putIfAbsent(path[0], new ConcurrentHashMap<>()) == null;
                send(exchange, created ? 200 : 400, Map.of("acknowledged", created));
            } else if (path.length == 1 && method.equals("DELETE")) {
                // For a missing index, real Elasticsearch sends an index_not_found error; this
                // stub still sends acknowledged true.
                send(exchange, indices.remove(path[0]) != null ? 200 : 404, Map.of("acknowledged", true));
            } else {
                send(exchange, 400, Map.of("error", "unsupported " + method + " " + exchange.getRequestURI()));
            }
        } catch (Exception e) {
            send(exchange, 500, Map.of("error", String.valueOf(e)));
        }
    }

    private Map<String, Object> search(String[] indexNames, JsonNode request) {
        List<Map<String, Object>> hits = new ArrayList<>();
        for (String indexName : indexNames) {
            // A named index that is absent is skipped here, where real Elasticsearch answers 404
            // unless told to ignore unavailable indices.
            indices.getOrDefault(indexName, Map.of()).forEach((id, source) -> {
                int total = 0;
                for (JsonNode clause : request.path("query").path("bool").path("must")) {
                    Map.Entry<String, JsonNode> match = clause.path("match").fields().next();
                    // Only the query text is read, so any operator is ignored and every word must
                    // occur; real Elasticsearch defaults a match to or.
                    int score = score(source.get(match.getKey()), match.getValue().path("query").asText());
                    if (score == 0) {
                        return;
                    }
                    total += score;
                }
                Map<String, Object> hit = new LinkedHashMap<>();
                hit.put("_index", indexName);
                hit.put("_id", id);
                hit.put("_score", (float) total);
                hit.put("_source", source);
                hits.add(hit);
            });
        }
        hits.sort((a, b) -> Float.compare((Float) b.get("_score"), (Float) a.get("_score")));
        // The request's from offset is ignored.
        List<Map<String, Object>> page = hits.subList(0, Math.min(hits.size(), request.path("size").asInt(10)));
        return Map.of("hits", Map.of("total", Map.of("value", hits.size()), "hits", page));
    }
}
