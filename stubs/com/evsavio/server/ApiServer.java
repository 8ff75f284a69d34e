/*
 * Stand-in for the EvsaVio API server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver that keeps each app's installs in memory and does the token arithmetic
 * for real. Its token bank is a billing service's stand-in: it answers unpaid, never sells tokens
 * and never unlocks the game.
 *
 * Run: java stubs/com/evsavio/server/ApiServer.java PORT TOKENS GIFTED
 * (TOKENS and GIFTED are the counts that a new install begins with.)
 */
package com.evsavio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {
    private final int startTokens;
    private final int startGifted;
    // Installs by app id and device id: {tokens, gifted}.
    private final Map<String, int[]> installs = new HashMap<>();

    private ApiServer(int startTokens, int startGifted) {
        this.startTokens = startTokens;
        this.startGifted = startGifted;
    }

    public static HttpServer start(int port, int tokens, int gifted) throws IOException {
        ApiServer api = new ApiServer(tokens, gifted);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/sessions", exchange -> api.answer(exchange, false));
        server.createContext("/v1/installs/sync", exchange -> api.answer(exchange, true));
        server.createContext("/bank", api::bank);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("EvsaVio API stand-in on http://localhost:" + port);
    }

    private synchronized void answer(HttpExchange exchange, boolean sync) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || auth.length() == 6) {
            send(exchange, 401, message("missing app id"));
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String deviceId = form.get("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            send(exchange, 400, message("missing device_id"));
            return;
        }
        int[] install = installs.computeIfAbsent(auth.substring(6) + "/" + deviceId,
                key -> new int[] {startTokens, startGifted});
        if (sync) {
            int used;
            try {
                used = Integer.parseInt(form.get("tokens_used"));
            } catch (NumberFormatException e) {
                send(exchange, 400, message("missing tokens_used"));
                return;
            }
            if (used < 0 || used > install[0] + install[1]) {
                send(exchange, 400, message("not enough tokens"));
                return;
            }
            int fromGifted = Math.min(used, install[1]);
            install[1] -= fromGifted;
            install[0] -= used - fromGifted;
        }
        send(exchange, 200, "{\"token_count\": " + install[0] + ", \"gifted_token_count\": " + install[1]
                + ", \"unlocked\": false}");
    }

    private void bank(HttpExchange exchange) throws IOException {
        send(exchange, 200, "<html><body><h1>Token bank</h1><p>No payments here.</p>"
                + "<a href=\"evsavio://cancel\">Back to the game</a> "
                + "<a href=\"evsavio://failure\">Buy tokens</a></body></html>");
    }

    private static String message(String text) {
        return "{\"message\": \"" + text + "\"}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                form.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
