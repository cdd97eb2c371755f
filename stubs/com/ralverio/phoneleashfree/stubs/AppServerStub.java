/*
 * Stand-in for the PhoneLeash app server, for tests and the start example: a small HTTP server
 * on this machine (the port that R.string.appengine_url names).
 *   /pr             keeps the posted form fields per phone id
 *   /installdate    answers the time it first saw that phone id, in milliseconds
 *   /license        always refuses
 *   /review_engaged records the posted JSON
 */
package com.ralverio.phoneleashfree.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServerStub implements AutoCloseable {
    public static final int PORT = 18765;

    /** Fields posted to /pr, merged per phone id. */
    public final Map<String, Map<String, String>> phones = new ConcurrentHashMap<>();
    /** When each phone id was first seen by /installdate. */
    public final Map<String, Long> installDates = new ConcurrentHashMap<>();
    /** Bodies posted to the review-engaged path. */
    public final List<String> reviewEngagements = new CopyOnWriteArrayList<>();
    /** Paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AppServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path);
        switch (path) {
            case "/pr": {
                Map<String, String> fields = parseForm(body);
                phones.computeIfAbsent(fields.getOrDefault("phone_id", ""), k -> new ConcurrentHashMap<>()).putAll(fields);
                answer(exchange, 200, "OK");
                break;
            }
            case "/installdate": {
                long date = installDates.computeIfAbsent(parseForm(body).getOrDefault("phone_id", ""),
                        k -> System.currentTimeMillis());
                answer(exchange, 200, String.valueOf(date));
                break;
            }
            case "/license":
                answer(exchange, 403, "not licensed");
                break;
            case "/review_engaged":
                reviewEngagements.add(body);
                answer(exchange, 200, "OK");
                break;
            default:
                answer(exchange, 404, "not found");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
