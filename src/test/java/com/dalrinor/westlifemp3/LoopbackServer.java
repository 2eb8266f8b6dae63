package com.dalrinor.westlifemp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server on loopback that every http:// URL of the app reaches through the JVM proxy
 * properties, whatever host the URL names. Answers are keyed by the request's full URL.
 */
final class LoopbackServer {
    private final HttpServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** The full URLs asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            requests.add(url);
            Object[] answer = answers.get(url);
            // An unknown URL gets 404 with an empty body.
            int code = answer == null ? 404 : (Integer) answer[0];
            byte[] body = answer == null ? new byte[0] : (byte[]) answer[2];
            if (answer != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            }
            // For this server a length of -1 means no body, while 0 would mean chunked.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Emptied so that no host, loopback included, bypasses the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    void serve(String url, int code, String contentType, byte[] body) {
        answers.put(url, new Object[] {code, contentType, body});
    }

    /** Lets handler answer the URLs under path itself (e.g. a body held back until released). */
    void handle(String path, com.sun.net.httpserver.HttpHandler handler) {
        // The server picks the longest matching context, so this handler wins over "/" for its
        // path.
        server.createContext(path, handler);
    }

    void serve(String url, String contentType, String body) {
        serve(url, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        server.stop(0);
        // Cleared so later tests in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }
}
