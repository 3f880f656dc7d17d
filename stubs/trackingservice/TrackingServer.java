package trackingservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the attribution tracking service, on a loopback port: the POST endpoints answer
 * 200, and a session (POST /v0/event) records the install referrer it carries under its install
 * id; GET /v0/user attributes that install from the utm fields of its referrer (organic without
 * one, 404 for an install that never connected). Every request is printed on one line (method,
 * path, params, Authorization).
 * Run alone: java -cp target/classes trackingservice.TrackingServer PORT
 */
public class TrackingServer {
    private final HttpServer server;
    private final PrintStream log;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** Per install id, the referrer its sessions carried ("" for none). */
    private final Map<String, String> referrers = new ConcurrentHashMap<>();

    public TrackingServer(int port, PrintStream log) throws IOException {
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new TrackingServer(Integer.parseInt(args[0]), System.out);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * One request received.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String authorization;

        Request(String method, String path, Map<String, String> params, String authorization) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + " Authorization=" + authorization;
        }
    }

    /**
     * The requests received so far.
     */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = "GET".equals(method) ? exchange.getRequestURI().getRawQuery() : readBody(exchange.getRequestBody());
        Map<String, String> params = decode(query);
        Request request = new Request(method, path, params, exchange.getRequestHeaders().getFirst("Authorization"));
        requests.add(request);
        log.println("[tracking] " + request);

        int status = 200;
        String body = "{}";
        String installId = params.getOrDefault("tenjin_id", "");
        if ("GET".equals(method) && path.equals("/v0/user")) {
            String referrer = referrers.get(installId);
            if (referrer == null) {
                status = 404;
            } else {
                body = userJson(decode(referrer), params.get("advertising_id"));
            }
        } else if ("POST".equals(method) && path.equals("/v0/event")) {
            referrers.merge(installId, params.getOrDefault("referrer", ""), (kept, sent) -> sent.isEmpty() ? kept : sent);
        } else if (!"POST".equals(method) || !(path.equals("/v0/event") || path.equals("/v0/purchase")
                || path.equals("/v0/conversion-values") || path.startsWith("/v0/ad_impressions/"))) {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String userJson(Map<String, String> referrer, String advertisingId) {
        return "{\"ad_network\":\"" + escape(referrer.getOrDefault("utm_source", "organic")) + "\","
                + "\"campaign_name\":\"" + escape(referrer.getOrDefault("utm_campaign", "")) + "\","
                + "\"campaign_id\":\"" + escape(referrer.getOrDefault("utm_id", "")) + "\""
                + (advertisingId == null ? "" : ",\"advertising_id\":\"" + escape(advertisingId) + "\"") + "}";
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> decode(String query) {
        Map<String, String> params = new TreeMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
