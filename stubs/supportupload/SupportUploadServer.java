/*
 * Stands in for the error report upload server of the 2c8 Modeling Tool's
 * maker, for running the program on this machine. It keeps each support package
 * the program's error report dialog sends in a folder; it listens on the
 * loopback address only.
 */
package supportupload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small error report upload server. A {@code POST} to {@code /error-report} of
 * a multipart form whose part {@code bin} is a support package (a zip file with
 * {@code error-report.xml} and the client's log) stores the package in the
 * folder as {@code report-<date>-<n>.zip} and answers 200; anything else is
 * refused with a 4xx status.
 * <p>
 * Usage: {@code java stubs/supportupload/SupportUploadServer.java [port] [folder]}
 * (defaults 8781 and ./error-reports).
 */
public class SupportUploadServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern BIN_PART = Pattern.compile("Content-Disposition:[^\r\n]*name=\"bin\"", Pattern.CASE_INSENSITIVE);
    private static final int MAX_BODY = 64 * 1024 * 1024;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path folder;
    private final HttpServer http;
    private int count;

    /**
     * Starts keeping the packages posted on the loopback address in the folder.
     * @param port the port, or 0 for any free port
     * @param folder the folder the packages are kept in
     */
    public SupportUploadServer(int port, Path folder) throws IOException {
        this.folder = Files.createDirectories(folder.toAbsolutePath());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8781;
        SupportUploadServer server = new SupportUploadServer(port, Paths.get(args.length > 1 ? args[1] : "error-reports"));
        System.out.println("Error reports to http://127.0.0.1:" + server.getPort() + "/error-report are kept in " + server.folder);
    }

    /** @return the port the server listens on */
    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"/error-report".equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "Not found\n");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, "Only POST\n");
                return;
            }
            Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            byte[] body = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) {
                send(exchange, 413, "A report may be at most 64 MB\n");
                return;
            }
            byte[] pkg = boundary.find() ? binPart(body, boundary.group(1)) : null;
            if (pkg == null || pkg.length < 4 || pkg[0] != 'P' || pkg[1] != 'K') {
                send(exchange, 400, "Send a multipart form whose part bin is a zip file\n");
                return;
            }
            Path file = folder.resolve("report-" + LocalDateTime.now().format(DATE) + "-" + (++count) + ".zip");
            Files.write(file, pkg);
            send(exchange, 200, "Kept as " + file.getFileName() + "\n");
        }
    }

    /** @return the content of the part named bin, or null if there is none */
    private static byte[] binPart(byte[] body, String boundary) {
        // ISO-8859-1 maps every byte to one char, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return null;
            }
            if (BIN_PART.matcher(text.substring(start, headersEnd)).find()) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
