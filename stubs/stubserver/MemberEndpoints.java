/*
 * Stand-in for the e-shop's member service: access tokens, member login with a device limit, the
 * member's order list, the device-management page, the forget-password page, and the member check
 * and survey page of the product survey. Members, orders and the app's client fields come from
 * stubs/server-data/eshop.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves seven /eshop paths from static, in-memory state shared by all requests. Members load
 * once, on the first member() call, from eshop/members.txt, keyed by lower-cased account so
 * lookups ignore case. /eshop/token issues a 20-character Base64 token from 15 random bytes only
 * when every non-comment key=value line of eshop/token-client.txt matches the posted fields;
 * login, order list and device page check that token. Login registers a new device while the
 * member is under the limit, and orders are listed only for a registered device. checkMember
 * issues an auth code that surveyPage needs together with a matching member name.
 */
public class MemberEndpoints {

    static class Member {
        String account, password, nickname;
        int deviceLimit, surveyStatus;
        final List<String> devices = new ArrayList<String>();
    }

    private static final SecureRandom sRandom = new SecureRandom();
    /** Access tokens handed out by /eshop/token. */
    private static final Set<String> sTokens = new HashSet<String>();
    /** Survey auth codes handed out by /eshop/member, with their account. */
    private static final Map<String, String> sSurveyAuths = new HashMap<String, String>();
    private static Map<String, Member> sMembers;

    public static void register(HttpServer server) {
        server.createContext("/eshop/token", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { token(ex); }
        });
        server.createContext("/eshop/login", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { login(ex); }
        });
        server.createContext("/eshop/orderlist", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { orderList(ex); }
        });
        server.createContext("/eshop/devices", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { devicesPage(ex); }
        });
        server.createContext("/eshop/member", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { checkMember(ex); }
        });
        server.createContext("/eshop/survey", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { surveyPage(ex); }
        });
        server.createContext("/eshop/forget_password", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                StubServer.sendFile(ex, StubServer.data("old/eshop_forget.html"), "text/html; charset=utf-8");
            }
        });
    }

    static synchronized Member member(String account) throws IOException {
        if (sMembers == null) {
            sMembers = new LinkedHashMap<String, Member>();
            for (String[] r : StubServer.rows("eshop/members.txt", "\\|")) {
                Member m = new Member();
                m.account = r[0];
                m.password = r[1];
                m.nickname = r[2];
                m.deviceLimit = Integer.parseInt(r[3]);
                for (String d : r[4].split(";"))
                    if (d.length() > 0)
                        m.devices.add(d);
                m.surveyStatus = Integer.parseInt(r[5]);
                sMembers.put(m.account.toLowerCase(), m);
            }
        }
        return account == null ? null : sMembers.get(account.toLowerCase());
    }

    static synchronized boolean isTokenValid(String token) {
        return token != null && sTokens.contains(token);
    }

    private static String newToken() {
        byte[] bytes = new byte[15];
        sRandom.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** POST with the app's client fields; answers {"data":[{"oauth_token":...}]}, or 403 for another client. */
    static void token(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        for (String line : Files.readAllLines(StubServer.data("eshop/token-client.txt").toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0)
                continue;
            if (!line.substring(eq + 1).equals(params.get(line.substring(0, eq)))) {
                StubServer.reply(ex, 403, "application/json", "{\"error\":\"invalid_client\"}");
                return;
            }
        }
        String token = newToken();
        synchronized (MemberEndpoints.class) {
            sTokens.add(token);
        }
        StubServer.reply(ex, 200, "application/json", "{\"data\":[{\"oauth_token\":\"" + token + "\"}]}");
    }

    /** A field of the first entry of {"data":[...]}; null when absent or the JSON is broken. */
    private static String jsonField(String json, String name) {
        try {
            return new JSONObject(json).getJSONArray("data").getJSONObject(0).optString(name, null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String loginReply(int success, int error, String nickname) {
        return "{\"STATUS\":\"200\",\"DATA\":[{\"SUCCESS\":" + success + ",\"ERROR\":" + error
                + ",\"NICKNAME\":\"" + nickname + "\"}]}";
    }

    /**
     * POST post_data=&lt;url-encoded login JSON&gt;&amp;oauth_token=&lt;url-encoded token&gt;. ERROR 1 unknown
     * account, 2 wrong password, 3 bad token, 4 device limit reached; a new device within the limit
     * is registered to the member.
     */
    static void login(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        String json = String.valueOf(params.get("post_data"));
        String token = params.get("oauth_token");
        String reply;
        Member m = member(jsonField(json, "username"));
        String device = jsonField(json, "device_id");

        if (!isTokenValid(token))
            reply = loginReply(0, 3, "");
        else if (m == null)
            reply = loginReply(0, 1, "");
        else if (!m.password.equals(jsonField(json, "pwd")))
            reply = loginReply(0, 2, "");
        else {
            synchronized (MemberEndpoints.class) {
                if (!m.devices.contains(device) && m.devices.size() >= m.deviceLimit)
                    reply = loginReply(0, 4, m.nickname);
                else {
                    if (!m.devices.contains(device))
                        m.devices.add(device);
                    reply = loginReply(1, 0, m.nickname);
                }
            }
        }
        StubServer.reply(ex, 200, "application/json", reply);
    }

    /** POST username, bookid_type, device_id, oauth_token: the orders of a member logged in on that device. */
    static void orderList(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        Member m = member(params.get("username"));
        if (!isTokenValid(params.get("oauth_token")) || m == null || !m.devices.contains(params.get("device_id"))) {
            StubServer.reply(ex, 200, "application/json", "{\"STATUS\":\"200\",\"DATA\":[{\"ERROR\":1,\"ORDERS\":[]}]}");
            return;
        }
        StringBuilder orders = new StringBuilder();
        for (String[] r : StubServer.rows("eshop/orders.txt", "\\|")) {
            if (!r[0].equalsIgnoreCase(m.account))
                continue;
            if (orders.length() > 0)
                orders.append(',');
            orders.append("{\"APP_OID\":\"").append(r[1]).append("\",\"CANCEL_ORDER_FLAG\":").append(r[2])
                  .append(",\"BOOKID_TYPE\":").append(r[3]).append(",\"APP_BEGIN_YEAR_MONTH\":\"").append(r[4])
                  .append("\",\"APP_NUMBER_OF_PERIODS\":").append(r[5]).append('}');
        }
        StubServer.reply(ex, 200, "application/json",
                "{\"STATUS\":\"200\",\"DATA\":[{\"ERROR\":0,\"ORDERS\":[" + orders + "]}]}");
    }

    /** GET username, bookid_type, oauth_token: the page listing the member's devices and limit. */
    static void devicesPage(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        Member m = member(params.get("username"));
        if (!isTokenValid(params.get("oauth_token")) || m == null) {
            StubServer.reply(ex, 403, "text/html", "<html><body><p>Not allowed</p></body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h3>Devices of " + m.account + "</h3><p>Limit: "
                + m.deviceLimit + "</p><ul>");
        synchronized (MemberEndpoints.class) {
            for (String d : m.devices)
                html.append("<li>").append(d).append("</li>");
        }
        StubServer.reply(ex, 200, "text/html", html.append("</ul></body></html>").toString());
    }

    /** GET id, pwd: {"data":{"error":0,"member":status or 0 for a wrong account/password,"auth":...}}. */
    static void checkMember(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        Member m = member(params.get("id"));
        int status = 0;
        String auth = "";
        if (m != null && m.password.equals(params.get("pwd"))) {
            status = m.surveyStatus;
            auth = newToken();
            synchronized (MemberEndpoints.class) {
                sSurveyAuths.put(auth, m.account);
            }
        }
        StubServer.reply(ex, 200, "application/json", "{\"status\":\"200\",\"data\":{\"error\":0,\"member\":"
                + status + ",\"auth\":\"" + auth + "\"}}");
    }

    /** GET member, auth: the survey form for the member the auth code was given to. */
    static void surveyPage(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        String account;
        synchronized (MemberEndpoints.class) {
            account = sSurveyAuths.get(params.get("auth"));
        }
        if (account == null || !account.equalsIgnoreCase(params.get("member"))) {
            StubServer.reply(ex, 403, "text/html", "<html><body><p>Not allowed</p></body></html>");
            return;
        }
        StubServer.reply(ex, 200, "text/html", "<html><body><h3>Product survey</h3><p>" + account
                + "</p><form method=\"post\"><textarea name=\"opinion\"></textarea><input type=\"submit\"></form></body></html>");
    }
}
