/*
 * Stands in for the extension update site of the 2c8 Modeling Tool's maker, for
 * running the program on this machine. It builds update.xml from the extension
 * bundle jars in a folder and serves them; it listens on the loopback address only.
 */
package updatesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small extension update site. {@code GET /update.xml} returns the update
 * information the program's extension manager reads, built anew on every request
 * from the {@code *.jar} files in the folder: one {@code <extension>} per
 * {@code Bundle-SymbolicName}, with one {@code <version>} per jar. Besides the
 * usual bundle headers, a jar's manifest may give {@code License-Required},
 * {@code Update-Info} and {@code Framework-Version}, the range of versions of the
 * extension API ({@code se.pelrabex.extensions}) it works with, default
 * {@code [1.0,2.0)}. {@code GET /download/<file>.jar} returns a jar of the folder.
 * Dropping a new jar into the folder publishes a new version.
 * <p>
 * Usage: {@code java stubs/updatesite/UpdateSiteServer.java <port> <folder>
 * [<https-port> <keystore.p12> <password>]}; with the last three the same content
 * is also served over HTTPS, with the key and certificate of the PKCS12 keystore.
 */
public class UpdateSiteServer {

    private static final Logger LOG = Logger.getLogger(UpdateSiteServer.class.getName());
    private static final Pattern RANGE = Pattern.compile("\\s*([\\[(])\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*([\\])])\\s*");
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.-]+(:\\d{1,5})?|\\[[0-9A-Fa-f:.]+\\](:\\d{1,5})?");
    private static final Pattern JAR_NAME = Pattern.compile("[^/\\\\\\x00]+\\.jar");
    private static final String DEFAULT_RANGE = "[1.0,2.0)";

    private final Path folder;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final HttpsServer https;

    /**
     * Starts serving the folder over HTTP on the loopback address.
     * @param port the port, or 0 for any free port
     * @param folder the folder of the extension jars
     */
    public UpdateSiteServer(int port, Path folder) throws IOException {
        this(port, folder, -1, null);
    }

    /**
     * Starts serving the folder over HTTP and, given an SSL context, also over
     * HTTPS, both on the loopback address.
     * @param port the HTTP port, or 0 for any free port
     * @param folder the folder of the extension jars
     * @param httpsPort the HTTPS port, or 0 for any free port; ignored without ssl
     * @param ssl the SSL context of the HTTPS server, or null for HTTP only
     */
    public UpdateSiteServer(int port, Path folder, int httpsPort, SSLContext ssl) throws IOException {
        this.folder = folder.toAbsolutePath();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        if (ssl != null) {
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
            } catch (IOException e) {
                http.stop(0);
                throw e;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handle);
            https.setExecutor(executor);
            https.start();
        } else {
            https = null;
        }
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** @return the HTTP port listened on */
    public int getPort() {
        return http.getAddress().getPort();
    }

    /** @return the HTTPS port listened on, or -1 when there is no HTTPS server */
    public int getHttpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /** Stops the servers at once. */
    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        executor.shutdown();
    }

    /**
     * Makes a TLS context whose key manager holds the key of a PKCS12 keystore.
     * @param keystore the keystore file
     * @param password the password of the keystore and its key
     */
    public static SSLContext sslContext(Path keystore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        return ssl;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        if (args.length != 2 && args.length != 5) {
            System.err.println("Usage: UpdateSiteServer <port> <folder> [<https-port> <keystore.p12> <password>]");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]).toAbsolutePath();
        Files.createDirectories(folder);
        SSLContext ssl = args.length == 5 ? sslContext(Paths.get(args[3]), args[4].toCharArray()) : null;
        UpdateSiteServer site = new UpdateSiteServer(Integer.parseInt(args[0]), folder,
                ssl == null ? -1 : Integer.parseInt(args[2]), ssl);
        System.out.println("Update site on http://localhost:" + site.getPort() + "/update.xml"
                + (ssl == null ? "" : " and https://localhost:" + site.getHttpsPort() + "/update.xml")
                + ", jars in " + folder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Path jar = download(path);
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                send(exchange, 405, "text/plain", "Only GET\n".getBytes(StandardCharsets.UTF_8));
            } else if ("/update.xml".equals(path)) {
                String xml;
                try {
                    xml = updateXml(baseUrl(exchange));
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Could not read the folder " + folder, e);
                    send(exchange, 500, "text/plain", "Could not read the extensions\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if (jar != null) {
                send(exchange, 200, "application/java-archive", Files.readAllBytes(jar));
            } else {
                send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** @return the jar of the folder a download path names, or null when it names none */
    private Path download(String path) {
        if (!path.startsWith("/download/") || !JAR_NAME.matcher(path.substring(10)).matches()) {
            return null;
        }
        Path jar = folder.resolve(path.substring(10));
        return folder.equals(jar.getParent()) && Files.isRegularFile(jar) ? jar : null;
    }

    /** The scheme and host the client reached this server by, as in http://localhost:8086. */
    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !HOST.matcher(host).matches()) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return (exchange instanceof HttpsExchange ? "https://" : "http://") + host;
    }

    /** Builds update.xml from the jars now in the folder, sorted by file name. */
    private String updateXml(String baseUrl) throws IOException {
        List<Path> jars = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path file : files) {
                if (Files.isRegularFile(file)) {
                    jars.add(file);
                }
            }
        }
        jars.sort(null);
        Map<String, List<Bundle>> bundles = new LinkedHashMap<>();
        for (Path jar : jars) {
            Attributes main = manifest(jar);
            if (main == null) {
                continue;
            }
            Bundle bundle = new Bundle(jar.getFileName().toString(), main);
            List<Bundle> versions = bundles.computeIfAbsent(symbolicName(main), k -> new ArrayList<>());
            if (versions.stream().anyMatch(b -> b.version().equals(bundle.version()))) {
                LOG.warning("Skipping " + jar + ": version " + bundle.version() + " of " + symbolicName(main)
                        + " is already given by another jar");
                continue;
            }
            versions.add(bundle);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<extensions>\n");
        for (Map.Entry<String, List<Bundle>> bundle : bundles.entrySet()) {
            Attributes latest = bundle.getValue().get(0).main();
            for (Bundle version : bundle.getValue()) {
                if (compareVersions(version.version(), header(latest, "Bundle-Version", "")) > 0) {
                    latest = version.main();
                }
            }
            xml.append("  <extension>\n");
            element(xml, "    ", "id", "", bundle.getKey());
            element(xml, "    ", "name", "", header(latest, "Bundle-Name", bundle.getKey()));
            element(xml, "    ", "licenseRequired", "",
                    Boolean.toString(Boolean.parseBoolean(header(latest, "License-Required", "false"))));
            element(xml, "    ", "description", "", header(latest, "Bundle-Description", ""));
            element(xml, "    ", "vendor", "", header(latest, "Bundle-Vendor", ""));
            xml.append("    <versions>\n");
            for (Bundle version : bundle.getValue()) {
                Attributes main = version.main();
                Matcher range = RANGE.matcher(header(main, "Framework-Version", DEFAULT_RANGE));
                range.matches();
                xml.append("      <version version=\"").append(escape(version.version())).append("\">\n");
                element(xml, "        ", "download", "", baseUrl + "/download/"
                        + URLEncoder.encode(version.file(), StandardCharsets.UTF_8).replace("+", "%20"));
                if (main.getValue("Update-Info") != null) {
                    element(xml, "        ", "updateinfo", "", main.getValue("Update-Info").trim());
                }
                element(xml, "        ", "fromVersion", " open=\"" + "(".equals(range.group(1)) + "\"", range.group(2));
                element(xml, "        ", "toVersion", " open=\"" + ")".equals(range.group(4)) + "\"", range.group(3));
                xml.append("      </version>\n");
            }
            xml.append("    </versions>\n  </extension>\n");
        }
        return xml.append("</extensions>\n").toString();
    }

    /** A jar of the folder and the main attributes of its manifest. */
    private record Bundle(String file, Attributes main) {

        String version() {
            return header(main, "Bundle-Version", "");
        }
    }

    /**
     * Reads the main manifest attributes of a jar.
     * @return the attributes, or null when the jar is no bundle this site can publish
     */
    private static Attributes manifest(Path jar) {
        try (JarFile file = new JarFile(jar.toFile(), false)) {
            Manifest manifest = file.getManifest();
            Attributes main = manifest == null ? null : manifest.getMainAttributes();
            if (main == null || symbolicName(main).isEmpty() || header(main, "Bundle-Version", "").isEmpty()) {
                LOG.warning("Skipping " + jar + ": no Bundle-SymbolicName or Bundle-Version in its manifest");
                return null;
            }
            if (!RANGE.matcher(header(main, "Framework-Version", DEFAULT_RANGE)).matches()) {
                LOG.warning("Skipping " + jar + ": Framework-Version is no range like [1.0,2.0)");
                return null;
            }
            return main;
        } catch (IOException e) {
            LOG.warning("Skipping " + jar + ": it cannot be read as a jar (" + e + ")");
            return null;
        }
    }

    private static String symbolicName(Attributes main) {
        String name = header(main, "Bundle-SymbolicName", "");
        return name.contains(";") ? name.substring(0, name.indexOf(';')).trim() : name;
    }

    private static String header(Attributes main, String name, String fallback) {
        String value = main.getValue(name);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /** Compares dotted versions field by field, numerically where both fields are numbers. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d{1,9}") && q.matches("\\d{1,9}")
                    ? Integer.compare(Integer.parseInt(p), Integer.parseInt(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static void element(StringBuilder xml, String indent, String name, String attributes, String text) {
        xml.append(indent).append('<').append(name).append(attributes).append('>').append(escape(text))
                .append("</").append(name).append(">\n");
    }

    /** Escapes the XML markup characters and drops characters XML 1.0 does not allow. */
    static String escape(String text) {
        return text.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF
                || c >= 0xE000 && c <= 0xFFFD || c >= 0x10000)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString()
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
