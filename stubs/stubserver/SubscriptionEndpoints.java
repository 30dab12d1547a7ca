/*
 * Stand-in for the subscription check: the app posts the device ID (mac) and, when it has one, the
 * Play purchase token of its subscription. A token listed in stubs/server-data/subscription gets
 * the issues of its term as "sku,sku,...,<paid until>" (SKU = lower-case book ID + "_1", reading
 * and explaining); the device is remembered, so a later check with the device ID alone gets them
 * too. Anything else gets an empty answer.
 */
package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SubscriptionEndpoints {

    /** Device ID → purchase token it was checked with. */
    private static final Map<String, String> sDevices = new HashMap<String, String>();

    public static void register(HttpServer server) {
        server.createContext("/subscription/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { verify(ex); }
        });
    }

    /** POST /subscription/&lt;store id&gt;/verify with mac and usertoken. */
    static void verify(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        Map<String, String> params = StubServer.params(ex);
        String mac = params.get("mac");
        String token = params.get("usertoken");
        if (path.length != 4 || !"verify".equals(path[3]) || mac == null || mac.length() == 0) {
            StubServer.reply(ex, 404, "text/plain", "");
            return;
        }
        synchronized (SubscriptionEndpoints.class) {
            if (token == null)
                token = sDevices.get(mac);
        }
        StringBuilder answer = new StringBuilder();
        for (String[] r : StubServer.rows("subscription/subscriptions.txt", "\\|")) {
            if (token == null || !r[0].equals(token) || !r[1].equalsIgnoreCase(path[2]))
                continue;
            synchronized (SubscriptionEndpoints.class) {
                sDevices.put(mac, token);
            }
            int year = Integer.parseInt(r[2].substring(0, 4)), month = Integer.parseInt(r[2].substring(4, 6));
            for (int i = 0; i < Integer.parseInt(r[3]); i++) {
                answer.append(String.format(Locale.US, "%s%04d%02d_1,", r[1].toLowerCase(Locale.US), year, month));
                if (++month == 13) {
                    month = 1;
                    year++;
                }
            }
            answer.append(r[4]);
        }
        StubServer.reply(ex, 200, "text/plain", answer.toString());
    }
}
