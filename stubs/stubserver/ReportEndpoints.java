/*
 * Stand-in for the magazine server's report service: the access (downloading/opening) report and
 * the function-usage report that the catalogs upload. Each upload must carry a token from
 * /eshop/token; its items are checked for the report's keys and appended, one upload a line, to
 * <reports folder>/<report>.jsonl (system property stubserver.reports, default target/stubserver-reports).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReportEndpoints {
    private static final String[] ACCESS_KEYS = {"user_type", "book_id", "order_type", "bookid_type", "bookid_year",
            "bookid_month", "device_platform", "bookid_download", "bookid_open"};
    private static final String[] USAGE_KEYS = {"user_type", "book_id", "mode", "lesson", "order_type", "bookid_type",
            "bookid_year", "bookid_month", "begin_time", "entry_time", "total_read_time", "total_play_time"};

    public static void register(HttpServer server) {
        server.createContext("/report/access", ex -> upload(ex, "access", ACCESS_KEYS));
        server.createContext("/report/usage", ex -> upload(ex, "usage", USAGE_KEYS));
    }

    /** The reports folder. */
    static File folder() {
        return new File(System.getProperty("stubserver.reports", "target/stubserver-reports"));
    }

    /**
     * POST body "post_data=<url-encoded JSON>&oauth_token=<url-encoded token>". Answers
     * {"DATA":[{"SUCCESS":1}]} when stored.
     */
    static void upload(HttpExchange ex, String report, String[] keys) throws IOException {
        String body = new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        int tokenAt = body.lastIndexOf("&oauth_token=");
        if (!"POST".equals(ex.getRequestMethod()) || !body.startsWith("post_data=") || tokenAt < 0) {
            StubServer.reply(ex, 400, "application/json", "{\"DATA\":[{\"SUCCESS\":0}]}");
            return;
        }
        String token = URLDecoder.decode(body.substring(tokenAt + "&oauth_token=".length()), StandardCharsets.UTF_8);
        if (!MemberEndpoints.isTokenValid(token)) {
            StubServer.reply(ex, 401, "application/json", "{\"DATA\":[{\"SUCCESS\":0}]}");
            return;
        }
        String json = URLDecoder.decode(body.substring("post_data=".length(), tokenAt), StandardCharsets.UTF_8).trim();
        int open = json.indexOf('['), close = json.lastIndexOf(']');
        boolean valid = json.startsWith("{\"data\":") && open > 0 && close > open + 1;
        if (valid) {
            for (String item : json.substring(open + 1, close).split("\\}\\s*,\\s*\\{")) {
                for (String key : keys)
                    valid &= item.contains("\"" + key + "\":");
            }
        }
        if (!valid) {
            StubServer.reply(ex, 200, "application/json", "{\"DATA\":[{\"SUCCESS\":0}]}");
            return;
        }
        folder().mkdirs();
        synchronized (ReportEndpoints.class) {
            Files.write(new File(folder(), report + ".jsonl").toPath(), (json + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        StubServer.reply(ex, 200, "application/json", "{\"DATA\":[{\"SUCCESS\":1}]}");
    }
}
