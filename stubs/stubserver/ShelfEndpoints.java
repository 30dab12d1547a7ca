/*
 * Stand-in for the magazine server's bookshelf service: the book list per year, cover icons, book
 * description pages and content zips (built on the fly from server-data/content and
 * server-data/explaining), all from the catalog in server-data/shelf/catalog.csv.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The bookshelf's endpoints, from the catalog in server-data/shelf/catalog.csv:
 * GET /booklist/<store><yyyy>.xml  the year's books as the app's book-list XML;
 * GET /icon/<name>                  a cover icon from server-data/shelf/icons;
 * GET /description/<bid>.html       a book's description page;
 * GET /content/<code>.zip           a book's content zipped on the fly from server-data/content/<id>/,
 *                                   code = bid (the Delivery-ID's folder) or <bid>_50 (the trial's),
 *                                   either with an X after it (installed from elsewhere than Play),
 *                                   or <bid><DD> for a day's explaining audio from server-data/explaining/.
 */
public class ShelfEndpoints {

    /** One line of the catalog. */
    static class Book {
        String bid, sale, deliveryID, name, icon, hasTrial, trialSku, summary;
    }

    public static void register(HttpServer server) {
        server.createContext("/booklist/", ShelfEndpoints::bookList);
        server.createContext("/icon/", ShelfEndpoints::icon);
        server.createContext("/description/", ShelfEndpoints::description);
        server.createContext("/content/", ShelfEndpoints::content);
    }

    static List<Book> catalog() throws IOException {
        List<Book> books = new ArrayList<Book>();
        for (String line : Files.readAllLines(StubServer.data("shelf/catalog.csv").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            Book b = new Book();
            b.bid = f[0]; b.sale = f[1]; b.deliveryID = f[2]; b.name = f[3]; b.icon = f[4];
            b.hasTrial = f[5]; b.trialSku = f[6]; b.summary = f[7];
            books.add(b);
        }
        return books;
    }

    private static String lastSegment(HttpExchange exchange, String prefix, String suffix) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(prefix.length());
        if (!name.endsWith(suffix) || name.contains("/") || name.contains(".."))
            return null;
        return name.substring(0, name.length() - suffix.length());
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The books of a year key such as SC2026; latest bid = the newest issue of the whole catalog. */
    static void bookList(HttpExchange exchange) throws IOException {
        String year = lastSegment(exchange, "/booklist/", ".xml");
        if (year == null || !year.matches("[A-Z]{2}\\d{4}")) {
            StubServer.reply(exchange, 404, "text/plain", "unknown year");
            return;
        }
        List<Book> books = catalog();
        String latest = "";
        for (Book b : books) {
            if (b.bid.compareTo(latest) > 0)
                latest = b.bid;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mebooks>\n");
        sb.append("<appstorelatestbid>").append(latest).append("</appstorelatestbid>\n");
        for (Book b : books) {
            if (!b.bid.startsWith(year))
                continue;
            sb.append("<eBook><bid>").append(b.bid).append("</bid><sale>").append(b.sale)
              .append("</sale><Delivery-ID>").append(b.deliveryID).append("</Delivery-ID><bookName>")
              .append(xml(b.name)).append("</bookName><icon>").append(b.icon).append("</icon><hasTrial>")
              .append(b.hasTrial).append("</hasTrial><trialSku>").append(b.trialSku).append("</trialSku></eBook>\n");
        }
        sb.append("</mebooks>\n");
        StubServer.reply(exchange, 200, "text/xml", sb.toString());
    }

    static void icon(HttpExchange exchange) throws IOException {
        String name = lastSegment(exchange, "/icon/", "");
        File file = name == null ? null : StubServer.data("shelf/icons/" + name);
        if (file == null || !file.isFile()) {
            StubServer.reply(exchange, 404, "text/plain", "no such icon");
            return;
        }
        StubServer.reply(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    static void description(HttpExchange exchange) throws IOException {
        String bid = lastSegment(exchange, "/description/", ".html");
        for (Book b : catalog()) {
            if (b.bid.equals(bid)) {
                String trial = "1".equals(b.hasTrial) ? "本期提供免費試讀。" : "本期不提供試讀。";
                StubServer.reply(exchange, 200, "text/html", "<html><head><meta charset=\"utf-8\"></head><body>"
                        + "<h3>" + xml(b.name) + "</h3><p>" + xml(b.summary) + "</p><p>" + trial + "</p></body></html>");
                return;
            }
        }
        StubServer.reply(exchange, 404, "text/plain", "no such book");
    }

    /** The content folder of a code, or null when the catalog has no such book or trial. */
    static File contentFolder(String code) throws IOException {
        if (code.endsWith("X"))
            code = code.substring(0, code.length() - 1);
        boolean trial = code.endsWith("_50");
        String bid = trial ? code.substring(0, code.length() - 3) : code;
        for (Book b : catalog()) {
            if (!b.bid.equals(bid))
                continue;
            if (trial && !"1".equals(b.hasTrial))
                return null;
            File folder = StubServer.data("content/" + (trial ? b.trialSku : b.deliveryID));
            return folder.isDirectory() ? folder : null;
        }
        // A day's explaining audio: code = bid + two-digit day.
        File folder = StubServer.data("explaining/" + code);
        return folder.isDirectory() ? folder : null;
    }

    static void content(HttpExchange exchange) throws IOException {
        String code = lastSegment(exchange, "/content/", ".zip");
        File folder = code == null ? null : contentFolder(code);
        if (folder == null) {
            StubServer.reply(exchange, 404, "text/plain", "no such content");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = folder.listFiles();
            java.util.Arrays.sort(files);
            for (File file : files) {
                if (!file.isFile())
                    continue;
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        StubServer.reply(exchange, 200, "application/zip", bytes.toByteArray());
    }
}
