/*
 * Runs an HTTP server on a free loopback port and makes it the JVM's HTTP proxy. It logs each
 * request and answers from a table of path prefixes. Tests add routes, run the code under test,
 * check `log` or `count`, then call `stop`.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The launcher's server for the tests, and the emulator's HTTP proxy: answers by path prefix. */
final class Server {
    /** "METHOD path body" of each request. */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each value holds a status Integer and a byte[] body.
     */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private final HttpServer http;

    Server() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        // These standard properties send this JVM's later plain-HTTP connections through this
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(http.getAddress().getPort()));
    }

    /** Answers the paths that start with prefix; a redirect's body is its Location. */
    Server route(String prefix, int status, Object body) {
        // String bodies become UTF-8 bytes here; any other body must already be a byte[], because
        // `handle` casts it.
        routes.put(prefix, new Object[] {status, body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : body});
        return this;
    }

    long count(String prefix) {
        synchronized (log) {
            // Field 1 of a log line is the path. Iterating a synchronized list needs its lock.
            return log.stream().filter(line -> line.split(" ")[1].startsWith(prefix)).count();
        }
    }

    void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        log.add(exchange.getRequestMethod() + " " + path + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // The longest matching prefix wins: with "/a" and "/a/b" routed, "/a/b/c" gets "/a/b".
        String match = routes.keySet().stream().filter(path::startsWith).max((a, b) -> a.length() - b.length()).orElse(null);
        int status = match == null ? 404 : (Integer) routes.get(match)[0];
        byte[] body = match == null ? new byte[0] : (byte[]) routes.get(match)[1];
        // Any 3xx status moves the body into the Location header and sends no body.
        if (status / 100 == 3) {
            exchange.getResponseHeaders().add("Location", new String(body, StandardCharsets.UTF_8));
            body = new byte[0];
        }
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
