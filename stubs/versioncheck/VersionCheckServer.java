/*
 * Stands in for the application update check server of the 2c8 Modeling Tool's
 * maker, for running the program on this machine. It tells the newest version of
 * the program, as given on its command line; it listens on the loopback address only.
 */
package versioncheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * A small version check server. {@code GET /version.properties} returns, in
 * properties form, the newest {@code version} of the program and, when one is
 * given, the {@code url} of its download page, which is what the program's
 * update check reads.
 * <p>
 * Usage: {@code java stubs/versioncheck/VersionCheckServer.java <version> [port] [download-page]}
 * (default port 8087), e.g. {@code ... VersionCheckServer.java 5.0.17}.
 */
public class VersionCheckServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java stubs/versioncheck/VersionCheckServer.java <version> [port] [download-page]");
            System.exit(2);
        }
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8087, args[0],
                args.length > 2 ? args[2] : null);
        System.out.println("Version " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort()
                + "/version.properties");
    }

    /**
     * Starts serving the version.
     *
     * @param port the port, 0 for a free one
     * @param version the newest version, e.g. 5.0.17
     * @param downloadPage the address of the download page, or null
     * @return the running server
     */
    public static HttpServer start(int port, String version, String downloadPage) throws IOException {
        Properties latest = new Properties();
        latest.setProperty("version", version);
        if (downloadPage != null) {
            latest.setProperty("url", downloadPage);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        latest.store(body, "The newest version of 2c8 Modeling Tool");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> send(exchange, body.toByteArray()));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        try (exchange) {
            if (!"/version.properties".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
