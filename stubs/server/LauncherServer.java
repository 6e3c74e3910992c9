// Stand-in for the launcher's server: serves a folder over HTTP. For local runs and tries only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Usage: java stubs/server/LauncherServer.java [port] [folder]
 *
 * A request path is answered by the longest leading part of it that names a
 * regular file inside the folder, so "/config.xml/SITE/1.0.0" serves
 * "config.xml". Absolute-form requests (when used as an HTTP proxy) work too:
 * only the path of the URI is used. POST bodies are printed, then answered
 * like a GET of the same path.
 */
public class LauncherServer {

    private static Path root;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        root = Path.of(args.length > 1 ? args[1] : "stubs/server/sample").toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LauncherServer::handle);
        server.start();
        System.out.println("Serving " + root + " on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();

        if (method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + path + " body:\n" + body);
        }

        Path file = findFile(path);
        int status = file != null ? 200 : 404;
        byte[] bytes = file != null ? Files.readAllBytes(file) : "Not found\n".getBytes(StandardCharsets.UTF_8);
        String type = file != null ? contentType(file.getFileName().toString()) : "text/plain";

        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
    }

    /** Returns the file named by the longest leading part of the path, or null. */
    private static Path findFile(String path) {
        if (path == null) {
            return null;
        }
        String[] segments = path.split("/");
        for (String segment : segments) {
            if (segment.equals("..")) {
                return null;
            }
        }
        for (int count = segments.length; count > 0; count--) {
            Path candidate = root;
            for (int i = 0; i < count; i++) {
                if (!segments[i].isEmpty()) {
                    candidate = candidate.resolve(segments[i]);
                }
            }
            candidate = candidate.normalize();
            if (candidate.startsWith(root) && Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "text/xml";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return "text/plain";
    }
}
