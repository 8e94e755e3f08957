package stubs.voice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a customer's speech recognition service at voiceServiceUrl, which the class library row
 * VoiceToTextUtils (stubs/db/voice.sql) posts the audio of /voice to: an HTTP service on 127.0.0.1. It does NO speech
 * recognition: the text it answers is computed from the audio bytes it received (their count and the start of their
 * SHA-256), so two different files get two different texts.
 * It takes a POST with the JSON body {"audio": "<base64>"} and answers {"text": "..."}.
 * Run: java -cp <classes and libraries> stubs.voice.VoiceServiceStandIn [port], then set
 * voiceServiceUrl=http://127.0.0.1:port/recognize in system.properties.
 */
public class VoiceServiceStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;

    public VoiceServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/recognize", this::recognize);
    }

    private void recognize(HttpExchange exchange) throws IOException {
        byte[] audio;
        try (InputStream body = exchange.getRequestBody()) {
            audio = Base64.getDecoder().decode(MAPPER.readTree(body).path("audio").asText());
        }
        byte[] reply = MAPPER.writeValueAsBytes(Collections.singletonMap("text", textOf(audio)));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static String textOf(byte[] audio) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(audio);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return "audio of " + audio.length + " bytes, sha-256 " + hex;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VoiceServiceStandIn service = new VoiceServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        service.start();
        System.out.println("Voice service stand-in on http://127.0.0.1:" + service.server.getAddress().getPort() + "/recognize");
    }
}
