package kafkaservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Kafka exchange service at kafkaServiceURL, which can't be had: an in-memory HTTP
 * service on 127.0.0.1 with only the calls the server makes. Messages posted to a topic are kept in
 * memory until a subsystem reader takes them, a page at a time.
 * Run: java -cp <classes and libraries> kafkaservice.KafkaServiceStandIn [port], then set
 * kafkaServiceURL=http://127.0.0.1:port in system.properties.
 */
public class KafkaServiceStandIn {

    static final int PAGE_SIZE = 100;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Deque<JsonNode>> topics = new ConcurrentHashMap<>();
    private final HttpServer server;

    public KafkaServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/actuator/health/liveness", e -> reply(e, 200, map("status", "UP")));
        server.createContext("/kafka/v1/mobile/send/topic/", e -> {
            // /kafka/v1/mobile/send/topic/{topic}/batch with body {"messages": [...]}
            String topic = e.getRequestURI().getPath().replaceFirst("^/kafka/v1/mobile/send/topic/", "").replaceFirst("/batch$", "");
            add(topic, read(e).path("messages"));
            reply(e, 200, map("status", "OK"));
        });
        server.createContext("/kafka/v1/subsystem/send/topics", e -> {
            // body {"topics": [...], "messages": [...]}
            JsonNode body = read(e);
            body.path("topics").forEach(topic -> add(topic.asText(), body.path("messages")));
            reply(e, 200, map("status", "OK"));
        });
        server.createContext("/kafka/messages/", e -> {
            // /kafka/messages/{topic} with body {"msgId": ..., "msg": ...}: one message
            String topic = e.getRequestURI().getPath().replaceFirst("^/kafka/messages/", "");
            add(topic, MAPPER.createArrayNode().add(read(e)));
            reply(e, 200, map("status", "OK"));
        });
        server.createContext("/kafka/v1/subsystem/read/topic/", e -> {
            String topic = e.getRequestURI().getPath().replaceFirst("^/kafka/v1/subsystem/read/topic/", "");
            Deque<JsonNode> queue = topics.computeIfAbsent(topic, t -> new ArrayDeque<>());
            List<JsonNode> page = new ArrayList<>();
            synchronized (queue) {
                while (page.size() < PAGE_SIZE && !queue.isEmpty()) {
                    page.add(queue.poll());
                }
                Map<String, Object> response = map("messages", page);
                response.put("hasMore", !queue.isEmpty());
                reply(e, 200, response);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void add(String topic, JsonNode messages) {
        Deque<JsonNode> queue = topics.computeIfAbsent(topic, t -> new ArrayDeque<>());
        synchronized (queue) {
            messages.forEach(queue::add);
        }
    }

    private static JsonNode read(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            return MAPPER.readTree(body);
        }
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static void reply(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        KafkaServiceStandIn service = new KafkaServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        service.start();
        System.out.println("Kafka service stand-in on http://127.0.0.1:" + service.getPort());
    }
}
