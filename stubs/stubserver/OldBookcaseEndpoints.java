/*
 * Stand-in for the server of the older version's bookcase (tw.com.ralvotra.ChtBookCaseActivity): book list, book files and
 * covers, Google subscription check, product serials (register / restore by device), OAuth token,
 * e-shop login, order list and logout, and the usage statistics. Data in server-data/old/.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * One handler serves thirteen path prefixes: route picks the action by exact path or pattern,
 * answers 404 otherwise, turns a JSONException from malformed post_data into 400, and always
 * closes the exchange. State sits in public static collections: UUID tokens from /old/token,
 * serials per "mac|imei" device, logged-in devices per member, and accepted statistics entries.
 * E-shop login, orders, logout and statistics require a token. Login adds its device unless the
 * member's limit is reached, logout removes it, and orders are listed only for a device in that
 * set. While sStatsDown, statistics uploads leave a "<kind> dropped" key and get no answer.
 */
public class OldBookcaseEndpoints {

    /** Tokens handed out by /old/token. */
    public static final Set<String> sTokens = Collections.synchronizedSet(new HashSet<String>());
    /** Serials registered per device ("mac|imei"). */
    public static final Map<String, Set<String>> sDeviceSerials = new HashMap<String, Set<String>>();
    /** Devices logged in per e-shop member. */
    public static final Map<String, Set<String>> sMemberDevices = new HashMap<String, Set<String>>();
    /** Statistics entries received, per endpoint ("download" / "reading"). */
    public static final Map<String, List<JSONObject>> sStats = new HashMap<String, List<JSONObject>>();
    /** Set by a test: the statistics uploads get no answer, the connection drops ("<kind> dropped" in sStats). */
    public static volatile boolean sStatsDown;

    public static void register(HttpServer server) {
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (JSONException e) {
                    StubServer.reply(ex, 400, "text/plain", "bad post_data");
                } finally {
                    ex.close();
                }
            }
        };
        for (String path : new String[]{"/old/SC/", "/old/LT/", "/old/AD/", "/old/covers/", "/old/book", "/old/sn/register/",
                "/old/token", "/old/eshop/login", "/old/eshop/orders", "/old/eshop/logout", "/old/eshop/forget",
                "/old/eshop/regist", "/old/stats/"})
            server.createContext(path, handler);
    }

    private static final Pattern BOOKLIST = Pattern.compile("/old/([A-Z]{2})/booklist\\.xml");
    private static final Pattern SUBS = Pattern.compile("/old/([A-Z]{2})/subscription/google");
    private static final Pattern SERIAL = Pattern.compile("/old/sn/register/([A-Z]{2})");

    private static void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StubServer.params(ex);
        Matcher m;
        if ((m = BOOKLIST.matcher(path)).matches()) {
            StubServer.sendFile(ex, StubServer.data("old/" + m.group(1) + "/booklist.xml"), "text/xml; charset=utf-8");
        } else if (path.startsWith("/old/covers/")) {
            StubServer.sendFile(ex, StubServer.data("old/covers/" + new File(path).getName()), "image/png");
        } else if (path.equals("/old/book")) {
            String id = p.get("ID");
            boolean listed = id != null && readText("old/SC/booklist.xml").contains("<Delivery-ID>" + id + "</Delivery-ID>");
            StubServer.sendFile(ex, listed ? StubServer.data("old/books/" + id + ".pdf") : null, "application/pdf");
        } else if ((m = SUBS.matcher(path)).matches()) {
            googleSubscription(ex, m.group(1), p);
        } else if ((m = SERIAL.matcher(path)).matches()) {
            serial(ex, m.group(1), p);
        } else if (path.equals("/old/token")) {
            token(ex, p);
        } else if (path.equals("/old/eshop/login")) {
            eshopLogin(ex, p);
        } else if (path.equals("/old/eshop/orders")) {
            eshopOrders(ex, p);
        } else if (path.equals("/old/eshop/logout")) {
            eshopLogout(ex, p);
        } else if (path.equals("/old/stats/download") || path.equals("/old/stats/reading")) {
            stats(ex, path.substring("/old/stats/".length()), p);
        } else if (path.equals("/old/eshop/forget") || path.equals("/old/eshop/regist")) {
            StubServer.sendFile(ex, StubServer.data("old/eshop_" + path.substring("/old/eshop/".length()) + ".html"), "text/html; charset=utf-8");
        } else {
            StubServer.reply(ex, 404, "text/plain", "not found");
        }
    }

    private static String readText(String path) throws IOException {
        return new String(Files.readAllBytes(StubServer.data(path).toPath()), StandardCharsets.UTF_8);
    }

    /** yyyymm plus n months. */
    private static String month(String yyyymm, int n) {
        int i = Integer.parseInt(yyyymm.substring(0, 4)) * 12 + Integer.parseInt(yyyymm.substring(4, 6)) - 1 + n;
        return String.format("%04d%02d", i / 12, i % 12 + 1);
    }

    /** The issues a Play subscription token opens, as "SC202601_1,SC202602_1,"; "" when none. */
    private static void googleSubscription(HttpExchange ex, String type, Map<String, String> p) throws IOException {
        StringBuilder sb = new StringBuilder();
        String token = p.get("usertoken");
        if ("google".equals(p.get("acc")) && token != null && token.length() > 0) {
            for (String[] r : StubServer.rows("old/google_subscriptions.txt", ","))
                if (r[0].equals(token) && r[1].equals(type))
                    for (int i = 0; i < Integer.parseInt(r[3]); i++)
                        sb.append(type).append(month(r[2], i)).append("_1,");
        }
        StubServer.reply(ex, 200, "text/plain", sb.toString());
    }

    /**
     * sn = a serial: registers it to the device and answers "eid_..,sn_..,<issues>"; sn = "2":
     * answers the same for every serial the device registered ("" when none). An unknown serial gets
     * a message.
     */
    private static void serial(HttpExchange ex, String type, Map<String, String> p) throws IOException {
        String sn = p.get("sn");
        String device = p.get("mac") + "|" + p.get("imei");
        List<String[]> serials = StubServer.rows("old/serials.txt", ",");
        Set<String> wanted = new LinkedHashSet<String>();
        synchronized (sDeviceSerials) {
            if ("2".equals(sn)) {
                if (sDeviceSerials.containsKey(device))
                    wanted.addAll(sDeviceSerials.get(device));
            } else {
                for (String[] r : serials)
                    if (r[0].equals(sn) && sn.startsWith(type))
                        wanted.add(sn);
                if (wanted.isEmpty()) {
                    StubServer.reply(ex, 200, "text/plain", "序號錯誤，請確認後重新輸入。");
                    return;
                }
                if (!sDeviceSerials.containsKey(device))
                    sDeviceSerials.put(device, new LinkedHashSet<String>());
                sDeviceSerials.get(device).add(sn);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String[] r : serials) {
            if (!wanted.contains(r[0]))
                continue;
            if (sb.length() == 0 && "y".equals(p.get("geteid")))
                sb.append("eid_").append(r[1]).append(",sn_").append(r[2]);
            for (String bid : r[3].split(";"))
                sb.append(sb.length() > 0 ? "," : "").append(bid);
        }
        StubServer.reply(ex, 200, "text/plain", sb.toString());
    }

    private static void token(HttpExchange ex, Map<String, String> p) throws IOException {
        for (String[] r : StubServer.rows("old/oauth_clients.txt", ",")) {
            if ("token".equals(p.get("response_type")) && r[0].equals(p.get("uid")) && r[1].equals(p.get("client_id"))
                    && r[2].equals(p.get("pwd"))) {
                String token = UUID.randomUUID().toString();
                sTokens.add(token);
                StubServer.reply(ex, 200, "application/json", "{\"data\":[{\"oauth_token\":\"" + token + "\"}]}");
                return;
            }
        }
        StubServer.reply(ex, 401, "text/plain", "unknown client");
    }

    private static String status(String status, String data) {
        return "{\"STATUS\":\"" + status + "\",\"DATA\":[" + data + "]}";
    }

    static String[] member(String username) throws IOException {
        for (String[] r : StubServer.rows("old/eshop_members.txt", ","))
            if (r[0].equals(username))
                return r;
        return null;
    }

    private static Set<String> devices(String username) {
        if (!sMemberDevices.containsKey(username))
            sMemberDevices.put(username, new LinkedHashSet<String>());
        return sMemberDevices.get(username);
    }

    /** ERROR 1 unknown member, 2 wrong password, 4 too many devices. */
    private static void eshopLogin(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
        if (!sTokens.contains(p.get("oauth_token"))) {
            StubServer.reply(ex, 200, "application/json", status("401", ""));
            return;
        }
        JSONObject d = new JSONObject(p.get("post_data")).getJSONArray("data").getJSONObject(0);
        String[] m = member(d.getString("username"));
        String result;
        synchronized (sMemberDevices) {
            if (m == null) {
                result = "{\"SUCCESS\":0,\"ERROR\":1,\"NICKNAME\":\"\"}";
            } else if (!m[1].equals(d.getString("pwd"))) {
                result = "{\"SUCCESS\":0,\"ERROR\":2,\"NICKNAME\":\"\"}";
            } else {
                Set<String> devices = devices(m[0]);
                String device = d.getString("device_id");
                if (!devices.contains(device) && devices.size() >= Integer.parseInt(m[3])) {
                    result = "{\"SUCCESS\":0,\"ERROR\":4,\"NICKNAME\":" + JSONObject.quote(m[2]) + "}";
                } else {
                    devices.add(device);
                    result = "{\"SUCCESS\":1,\"ERROR\":0,\"NICKNAME\":" + JSONObject.quote(m[2]) + "}";
                }
            }
        }
        StubServer.reply(ex, 200, "application/json", status("200", result));
    }

    /** ERROR 1 unknown member, 2 device not logged in. */
    private static void eshopOrders(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!sTokens.contains(p.get("oauth_token"))) {
            StubServer.reply(ex, 200, "application/json", status("401", ""));
            return;
        }
        String username = p.get("username");
        String result;
        synchronized (sMemberDevices) {
            if (username == null || member(username) == null) {
                result = "{\"ERROR\":1}";
            } else if (!devices(username).contains(p.get("device_id"))) {
                result = "{\"ERROR\":2}";
            } else {
                JSONArray orders = new JSONArray();
                String[] keys = {"BOOKID_TYPE", "APP_NUMBER_OF_PERIODS", "APP_BEGIN_YEAR_MONTH", "CANCEL_ORDER_FLAG",
                        "CANCEL_ORDER_DATETIME", "APP_OID", "BOOKID_FREE"};
                for (String[] r : StubServer.rows("old/eshop_orders.txt", ",")) {
                    if (!r[0].equals(username) || !r[1].equals(p.get("bookid_type")))
                        continue;
                    Map<String, String> order = new HashMap<String, String>();
                    for (int i = 0; i < keys.length; i++)
                        order.put(keys[i], r[i + 1]);
                    orders.put(new JSONObject(order));
                }
                result = "{\"ERROR\":0,\"ORDERS\":" + orders + "}";
            }
        }
        StubServer.reply(ex, 200, "application/json", status("200", result));
    }

    /** ERROR 1 unknown member, 2 device not logged in. */
    private static void eshopLogout(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!sTokens.contains(p.get("oauth_token"))) {
            StubServer.reply(ex, 200, "application/json", status("401", ""));
            return;
        }
        String username = p.get("username");
        String result;
        synchronized (sMemberDevices) {
            if (username == null || member(username) == null)
                result = "{\"SUCCESS\":0,\"ERROR\":1}";
            else if (!devices(username).remove(p.get("device_id")))
                result = "{\"SUCCESS\":0,\"ERROR\":2}";
            else
                result = "{\"SUCCESS\":1,\"ERROR\":0}";
        }
        StubServer.reply(ex, 200, "application/json", status("200", result));
    }

    /** Keeps each entry of post_data that names its book and user; ERROR 1 when one doesn't; no answer while sStatsDown. */
    private static void stats(HttpExchange ex, String kind, Map<String, String> p) throws IOException, JSONException {
        if (sStatsDown) {
            synchronized (sStats) {
                sStats.put(kind + " dropped", new ArrayList<JSONObject>());
            }
            return;
        }
        if (!sTokens.contains(p.get("oauth_token"))) {
            StubServer.reply(ex, 401, "text/plain", "bad token");
            return;
        }
        JSONArray data = new JSONObject(p.get("post_data")).getJSONArray("data");
        List<JSONObject> entries = new ArrayList<JSONObject>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject e = data.getJSONObject(i);
            if (!e.has("book_id") || !e.has("uid") || !e.has("user_type")) {
                StubServer.reply(ex, 200, "application/json", status("200", "{\"SUCCESS\":0,\"ERROR\":1}"));
                return;
            }
            entries.add(e);
        }
        synchronized (sStats) {
            if (!sStats.containsKey(kind))
                sStats.put(kind, new ArrayList<JSONObject>());
            sStats.get(kind).addAll(entries);
        }
        StubServer.reply(ex, 200, "application/json", status("200", "{\"SUCCESS\":1,\"ERROR\":0}"));
    }
}
