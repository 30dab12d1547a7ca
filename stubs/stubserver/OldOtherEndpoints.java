/*
 * Stand-in for the older version's survey service and the pages its about, store and e-shop
 * screens load: the survey readme, login, questionnaire, forgotten-password and join pages, the
 * store's description page of a book and the e-shop member's device page. Data in
 * stubs/server-data/old (survey members, store books; e-shop members of OldBookcaseEndpoints).
 */
package stubserver;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OldOtherEndpoints {

    private static final SecureRandom sRandom = new SecureRandom();
    /** Survey auth codes handed out by the login, by member id. */
    private static final Map<String, String> sAuths = new HashMap<String, String>();

    public static void register(HttpServer server) {
        server.createContext("/old/survey/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { survey(ex); }
        });
        server.createContext("/old/eshop/checkdevice", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { checkDevice(ex); }
        });
        server.createContext("/old/store/pageview", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { pageView(ex); }
        });
    }

    private static String[] row(String path, String key) throws IOException {
        for (String[] r : StubServer.rows(path, "\\|"))
            if (r[0].equals(key))
                return r;
        return null;
    }

    private static void page(HttpExchange ex, int status, String body) throws IOException {
        StubServer.reply(ex, status, "text/html", "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
    }

    private static void survey(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/old/survey/".length());
        Map<String, String> params = StubServer.params(ex);
        if (name.equals("login")) {
            login(ex, params);
        } else if (name.equals("questionnaire")) {
            String id = params.get("id");
            String auth;
            synchronized (sAuths) {
                auth = sAuths.get(id);
            }
            String rid = params.get("rid");
            if (auth == null || !auth.equals(params.get("auth")) || rid == null || !rid.matches("\\d+")
                    || !StubServer.data("old/survey/questionnaire_" + rid + ".html").isFile())
                page(ex, 403, "<p>問卷連結無效</p>");
            else
                StubServer.sendFile(ex, StubServer.data("old/survey/questionnaire_" + rid + ".html"), "text/html; charset=utf-8");
        } else if (name.matches("intro|forget|regist")) {
            StubServer.sendFile(ex, StubServer.data("old/survey/" + name + ".html"), "text/html; charset=utf-8");
        } else {
            page(ex, 404, "<p>Not found</p>");
        }
    }

    /**
     * POST id, pw: {"status":"200","data":{"error":"0","member":type,"auth":code}} for a member whose
     * password matches, error "1" (and member "0", no auth) otherwise.
     */
    private static void login(HttpExchange ex, Map<String, String> params) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.reply(ex, 405, "text/plain", "POST only");
            return;
        }
        String[] m = row("old/survey/members.txt", params.get("id"));
        String error = "1", member = "0", auth = "";
        if (m != null && m[1].equals(params.get("pw"))) {
            error = "0";
            member = m[2];
            auth = Long.toHexString(sRandom.nextLong() & Long.MAX_VALUE);
            synchronized (sAuths) {
                sAuths.put(m[0], auth);
            }
        }
        StubServer.reply(ex, 200, "application/json", "{\"status\":\"200\",\"data\":{\"error\":\"" + error
                + "\",\"member\":\"" + member + "\",\"auth\":\"" + auth + "\"}}");
    }

    /**
     * GET oauth_token (one /old/token handed out), username, bookid_type (1 LT, 2 SC, 3 AD): the
     * e-shop member's page of the devices logged in, for logging one out when the limit is reached.
     */
    private static void checkDevice(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        String[] member = OldBookcaseEndpoints.member(p.get("username"));
        String type = p.get("bookid_type");
        if (member == null || !OldBookcaseEndpoints.sTokens.contains(p.get("oauth_token")) || type == null
                || !type.matches("[123]")) {
            page(ex, 403, "<p>登入逾時，請重新登入。</p>");
            return;
        }
        StringBuilder html = new StringBuilder("<h3>" + member[2] + " 的裝置</h3><p>最多 " + member[3] + " 台裝置同時登入</p><ul>");
        synchronized (OldBookcaseEndpoints.sMemberDevices) {
            if (OldBookcaseEndpoints.sMemberDevices.containsKey(member[0]))
                for (String d : OldBookcaseEndpoints.sMemberDevices.get(member[0]))
                    html.append("<li>").append(d).append("</li>");
        }
        page(ex, 200, html.append("</ul>").toString());
    }

    /**
     * GET statusFlg ("" reading, "2" reading with explaining, "3" explaining only), ID (book id, with
     * "_50" for its free trial): the book's description page.
     */
    private static void pageView(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        String id = p.get("ID") == null ? "" : p.get("ID");
        boolean trial = id.endsWith("_50");
        String[] book = row("old/store/books.txt", trial ? id.substring(0, id.length() - 3) : id);
        String flag = p.get("statusFlg");
        if (book == null || flag == null || !flag.matches("|2|3")) {
            page(ex, 404, "<p>查無此書</p>");
            return;
        }
        String edition = trial ? "試閱版" : flag.equals("2") ? "課文＋解說" : flag.equals("3") ? "解說" : "課文";
        page(ex, 200, "<h3>" + book[1] + "（" + edition + "）</h3><p>" + book[2] + "</p>");
    }
}
