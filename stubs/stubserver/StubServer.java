/*
 * Stand-in for the magazine's web server, which cannot be had here: a small JDK HttpServer on
 * 127.0.0.1 that answers the app's requests from the data files in stubs/server-data. Each group
 * of endpoints lives in its own class and is registered in start().
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
    /** The port that the URL strings in res/values name. */
    public static final int PORT = 8765;

    private static HttpServer sServer;
    static File sDataDir;

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (sServer != null)
            return;
        sDataDir = new File(System.getProperty("stubserver.data", "stubs/server-data")).getAbsoluteFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        OldBookcaseEndpoints.register(server);
        OldOtherEndpoints.register(server);
        ShelfEndpoints.register(server);
        ReportEndpoints.register(server);
        MemberEndpoints.register(server);
        PCodeEndpoints.register(server);
        SubscriptionEndpoints.register(server);
        server.start();
        sServer = server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server on http://127.0.0.1:" + PORT + "/ with data " + sDataDir);
    }

    /** A file of the server's data folder. */
    static File data(String path) {
        return new File(sDataDir, path);
    }

    /** Lines of a data file split at the separator (a regex; empty fields kept), without blanks and # comments. */
    static List<String[]> rows(String path, String separator) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(data(path).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.startsWith("#"))
                rows.add(line.split(separator, -1));
        }
        return rows;
    }

    /** The request's query parameters and url-encoded form fields, in one map. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        parseInto(map, exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()))
            parseInto(map, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        return map;
    }

    private static void parseInto(Map<String, String> map, String text) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The file as the reply, or 404 where there is none. */
    static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file == null || !file.isFile())
            reply(exchange, 404, "text/plain", "not found");
        else
            reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
