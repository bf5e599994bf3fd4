// Stand-in for the release server that JsonRequest.getLatestRelease asks (GET /releases/latest):
// a small HTTP server on 127.0.0.1 that keeps published releases and serves the newest.
package stubs.release;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReleaseServer {
    private static final Pattern VERSION =
            Pattern.compile("\"version\"\\s*:\\s*\"(\\d+(?:\\.\\d+)*)\"");

    private final HttpServer server;
    /** Published releases: version to the JSON body it was published with. */
    private final Map<String, String> releases = new HashMap<>();

    public ReleaseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/releases", this::handle);
    }

    /** Usage: ReleaseServer [port] [release.json ...]; each file is published at start. */
    public static void main(String[] args) throws IOException {
        ReleaseServer releaseServer = new ReleaseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8360);
        for (int i = 1; i < args.length; i++) {
            String json = new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8);
            if (!releaseServer.publish(json)) {
                throw new IllegalArgumentException(args[i] + " has no dotted numeric \"version\"");
            }
        }
        releaseServer.start();
        System.out.println("Release server on http://127.0.0.1:" + releaseServer.server.getAddress().getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Keeps a release; false when its JSON has no dotted numeric version. */
    private synchronized boolean publish(String json) {
        Matcher m = VERSION.matcher(json);
        if (!m.find()) {
            return false;
        }
        releases.put(m.group(1), json);
        return true;
    }

    private synchronized String latest() {
        String best = null;
        for (String version : releases.keySet()) {
            if (best == null || compare(version, best) > 0) {
                best = version;
            }
        }
        return best == null ? null : releases.get(best);
    }

    /** Compares dotted numeric versions part by part; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/releases") && method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (publish(body)) {
                send(exchange, 201, body);
            } else {
                send(exchange, 400, "{\"error\":\"a release needs a dotted numeric \\\"version\\\"\"}");
            }
        } else if (path.equals("/releases/latest") && method.equals("GET")) {
            String release = latest();
            send(exchange, release == null ? 404 : 200, release == null ? "{\"error\":\"no release\"}" : release);
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
