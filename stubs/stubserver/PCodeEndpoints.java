/*
 * Stand-in for the product-code (PCode) service: a member registers a code for a device, and a
 * device gets back the books of every code registered on it. Codes come from
 * stubs/server-data/pcode/pcodes.txt; each registers once.
 */
package stubserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PCodeEndpoints {

    /** Code → {books (;), device it is registered on ("" = unused)}. */
    private static Map<String, String[]> sCodes;

    public static void register(HttpServer server) {
        server.createContext("/pcode/register", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { registerCode(ex); }
        });
        server.createContext("/pcode/restore", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { restore(ex); }
        });
    }

    private static synchronized Map<String, String[]> codes() throws IOException {
        if (sCodes == null) {
            sCodes = new LinkedHashMap<String, String[]>();
            for (String[] r : StubServer.rows("pcode/pcodes.txt", "\\|"))
                sCodes.put(r[0].toUpperCase(), new String[] { r[1], r[2] });
        }
        return sCodes;
    }

    private static String books(StringBuilder xml, String bookIDs) {
        for (String bid : bookIDs.split(";"))
            xml.append("<eBook><bid>").append(bid).append("</bid><bookName>").append(bid.substring(2, 6))
               .append('/').append(bid.substring(6, 8)).append("</bookName></eBook>");
        return xml.toString();
    }

    private static void replyXml(HttpExchange ex, String books, String error) throws IOException {
        StubServer.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><mebooks>" + books
                + "<error>" + error + "</error></mebooks>");
    }

    /** GET id (member), device_id, pcode: the code's books, or an error text. */
    static void registerCode(HttpExchange ex) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        String device = params.get("device_id");
        MemberEndpoints.Member m = MemberEndpoints.member(params.get("id"));
        String pcode = params.get("pcode") == null ? "" : params.get("pcode").trim().toUpperCase();

        synchronized (PCodeEndpoints.class) {
            String[] code = codes().get(pcode);
            if (m == null || m.surveyStatus != 2 || device == null || device.length() == 0 || "null".equals(device))
                replyXml(ex, "", "無法登錄序號：會員或裝置資料不符");
            else if (code == null)
                replyXml(ex, "", "序號不存在");
            else if (code[1].length() > 0)
                replyXml(ex, "", "序號已被使用");
            else {
                code[1] = device;
                replyXml(ex, books(new StringBuilder(), code[0]), "0");
            }
        }
    }

    /** GET device_id: the books of all codes registered on the device, or an error text. */
    static void restore(HttpExchange ex) throws IOException {
        String device = StubServer.params(ex).get("device_id");
        StringBuilder xml = new StringBuilder();
        synchronized (PCodeEndpoints.class) {
            for (String[] code : codes().values())
                if (device != null && device.length() > 0 && device.equals(code[1]))
                    books(xml, code[0]);
        }
        replyXml(ex, xml.toString(), xml.length() > 0 ? "0" : "這台裝置沒有登錄過的序號");
    }
}
