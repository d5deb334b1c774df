/*
 * Stand-in merchant server (not the real backend), for running and testing the app on this machine.
 * Plain Java 17 on the JDK's HTTP server: it loads data/seed.json beside it into memory, answers
 * every call the app makes from that state (see Backend) and serves placeholder images.
 * Start: see README.md. Port: first argument, else -Dstandin.port, else 8765 (the app's default).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MerchantServer {
    public static final int DEFAULT_PORT = 8765;
    private final HttpServer server;
    private final Backend backend;
    private final Path data;

    private MerchantServer(int port, Path data) throws IOException {
        this.data = data;
        backend = new Backend(Json.parse(Files.readString(data.resolve("seed.json"))));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        // Calls are answered side by side; Backend keeps its state consistent
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server with a fresh copy of the seed state. */
    public static MerchantServer start(int port) throws IOException {
        return new MerchantServer(port, Path.of(System.getProperty("standin.data", "stubs/server/data")));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("standin.port", DEFAULT_PORT);
        start(port);
        System.out.println("Stand-in merchant server on http://localhost:" + port + "/");
    }

    /** One call: the path, its parameters from the query, a form body or a multipart body, and its files. */
    static final class Request {
        final String path;
        final String base;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Request(String path, String base) {
            this.path = path;
            this.base = base;
        }

        String get(String name) {
            return params.getOrDefault(name, "").trim();
        }
    }

    /** A reply that is not JSON: HTML or an image. */
    record Raw(int status, String type, byte[] body) {
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Object reply;
        try {
            Request request = new Request(exchange.getRequestURI().getPath(),
                    "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
            form(exchange.getRequestURI().getRawQuery(), request);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9), request);
            } else {
                form(new String(body, StandardCharsets.UTF_8), request);
            }
            reply = request.path.startsWith("/images/") ? image(request) : backend.handle(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Backend.reply(500, "Server error: " + e, null);
        }
        Raw raw = reply instanceof Raw ? (Raw) reply : new Raw(200, "application/json; charset=utf-8",
                Json.write(reply).getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", raw.type());
        exchange.sendResponseHeaders(raw.status(), raw.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(raw.body());
        }
    }

    private static void form(String text, Request request) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            request.params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(headers, "filename") != null) {
                request.files.put(name, bytes);
            } else {
                request.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    // images/card/<id>.png, images/card/<id>/level/<level>.png, images/coupon/<card>/<coupon>.png,
    // images/feed/<pid>.png and images/helpdesk/<name>[_original]: an upload, else the placeholder
    private Object image(Request request) throws IOException {
        String[] parts = request.path.substring("/images/".length()).split("/");
        String kind = parts[0];
        if (parts.length == 4 && kind.equals("card") && parts[2].equals("level")) {
            kind = "level";
        }
        if (parts.length > 1) {
            byte[] upload = backend.upload(parts[0] + "/" + parts[parts.length - 1].replace("_original", ""));
            if (upload != null) {
                return new Raw(200, "image/jpeg", upload);
            }
        }
        Path file = data.resolve("images").resolve(kind + ".png");
        if (!Files.exists(file)) {
            return new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        return new Raw(200, "image/png", Files.readAllBytes(file));
    }
}
