/*
 * Stands in for the news feed server of the 2c8 Modeling Tool's maker, for
 * running the program on this machine. It serves the RSS feeds the start pages
 * read and keeps the items posted to it; it listens on the loopback address only.
 */
package newsfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small RSS 2.0 news feed server. {@code GET /news/rss.xml} and
 * {@code GET /news/<feed>/rss.xml} return the items kept for the feed, newest
 * first; a {@code POST} of the form fields {@code title}, {@code link} and
 * {@code description} to the same address adds an item. The items of each
 * feed are kept in a properties file in the folder, so they survive a restart.
 * <p>
 * Usage: {@code java stubs/newsfeed/NewsFeedServer.java [port] [folder]}
 * (defaults 8780 and ./news-feed).
 */
public class NewsFeedServer {

    private static final Pattern FEED_PATH = Pattern.compile("/news/(?:([A-Za-z0-9][A-Za-z0-9_-]{0,63})/)?rss\\.xml");
    private static final String MAIN_FEED = "_main";
    private static final int MAX_BODY = 64 * 1024;

    private final Path folder;

    private NewsFeedServer(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        Path folder = Paths.get(args.length > 1 ? args[1] : "news-feed").toAbsolutePath();
        Files.createDirectories(folder);
        NewsFeedServer feeds = new NewsFeedServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", feeds::handle);
        server.start();
        System.out.println("News feed on http://127.0.0.1:" + port + "/news/rss.xml, items in " + folder);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher m = FEED_PATH.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) {
                send(exchange, 404, "text/plain", "Not found\n");
                return;
            }
            String feed = m.group(1) == null ? MAIN_FEED : m.group(1);
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                String self = "http://" + (host == null ? "127.0.0.1" : host) + m.group();
                send(exchange, 200, "application/rss+xml; charset=UTF-8", rss(feed, self, load(feed)));
            } else if ("POST".equals(method)) {
                post(exchange, feed);
            } else {
                exchange.getResponseHeaders().set("Allow", "GET, POST");
                send(exchange, 405, "text/plain", "Only GET and POST\n");
            }
        }
    }

    /** Adds the item given by the form in the request body to the feed. */
    private void post(HttpExchange exchange, String feed) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        byte[] body = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
        if (!type.startsWith("application/x-www-form-urlencoded") || body.length > MAX_BODY) {
            send(exchange, body.length > MAX_BODY ? 413 : 415, "text/plain",
                    "Send a form (application/x-www-form-urlencoded) of at most 64 KB\n");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
            }
        }
        String title = form.getOrDefault("title", "");
        if (title.isEmpty()) {
            send(exchange, 400, "text/plain", "The field title is required\n");
            return;
        }
        Properties items = load(feed);
        int n = Integer.parseInt(items.getProperty("count", "0"));
        String key = "item." + n + ".";
        items.setProperty(key + "title", title);
        items.setProperty(key + "link", form.getOrDefault("link", ""));
        items.setProperty(key + "description", form.getOrDefault("description", ""));
        items.setProperty(key + "pubDate", Instant.now().toString());
        items.setProperty("count", Integer.toString(n + 1));
        Path temp = folder.resolve(feed + ".properties.tmp");
        try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            items.store(out, "Items of the news feed " + feed);
        }
        Files.move(temp, file(feed), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        exchange.getResponseHeaders().set("Location", exchange.getRequestURI().getPath());
        send(exchange, 201, "text/plain", "Added item " + (n + 1) + " to " + feed + "\n");
    }

    private Properties load(String feed) throws IOException {
        Properties items = new Properties();
        if (Files.exists(file(feed))) {
            try (Reader in = Files.newBufferedReader(file(feed), StandardCharsets.UTF_8)) {
                items.load(in);
            }
        }
        return items;
    }

    private Path file(String feed) {
        return folder.resolve(feed + ".properties");
    }

    /** Builds the RSS 2.0 document of a feed, newest item first. */
    private static String rss(String feed, String self, Properties items) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<rss version=\"2.0\">\n<channel>\n");
        element(xml, "title", MAIN_FEED.equals(feed) ? "2c8 news" : "2c8 news: " + feed);
        element(xml, "link", self);
        element(xml, "description", "News for the 2c8 Modeling Tool (local stand-in)");
        for (int i = Integer.parseInt(items.getProperty("count", "0")) - 1; i >= 0; i--) {
            String key = "item." + i + ".";
            xml.append("<item>\n");
            element(xml, "title", items.getProperty(key + "title", ""));
            String link = items.getProperty(key + "link", "");
            if (!link.isEmpty()) {
                element(xml, "link", link);
            }
            element(xml, "description", items.getProperty(key + "description", ""));
            Instant date = Instant.parse(items.getProperty(key + "pubDate"));
            element(xml, "pubDate", DateTimeFormatter.RFC_1123_DATE_TIME.format(date.atOffset(ZoneOffset.UTC)));
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    /** Escapes the XML markup characters and drops characters XML 1.0 does not allow. */
    static String escape(String text) {
        return text.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF
                || c >= 0xE000 && c <= 0xFFFD || c >= 0x10000)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString()
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
