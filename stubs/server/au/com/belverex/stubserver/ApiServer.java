/*
 * Stand-in for the app's own web API (the server behind url_api_release), which can't be had.
 * A small working server on 127.0.0.1: JDK HttpServer + Gson, state in memory (State), seeded
 * from stubs/seed.json. Each endpoint group registers its routes in its own class.
 */
package au.com.belverex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    public static final int DEFAULT_PORT = 8089;

    public final State state;
    public final Gson gson = new GsonBuilder().serializeNulls().create();
    /** Every request served, "METHOD /path", so tests can see what the app asked for. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer httpServer;
    private final java.net.ServerSocket front;
    private final List<Route> routes = new ArrayList<>();
    private int literalRoutes;

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** An answer other than 200: {"message": ...} with the given status. */
    public static class ApiError extends RuntimeException {
        final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{([A-Za-z_]+)\\}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            // Each {name} becomes a group that matches one segment without "/", and dots are
            // escaped, so "/images/{name}" gives the regex "/images/([^/]+)".
            this.pattern = Pattern.compile(regex.toString().replace(".", "\\."));
        }
    }

    public ApiServer(int port, String seedFile) throws IOException {
        state = State.load(seedFile);
        // The JDK server listens on a free loopback port. Clients reach it only through front, the
        // socket on the given port, by way of relay.
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front = new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
        httpServer.createContext("/", this::serve);
        state.baseUrl = url();
        StartEndpoints.register(this);
        route("GET", "/images/{name}", req -> solidImage(req.path("name")));

        AccountEndpoints.register(this);

        FeedEndpoints.register(this);

        PostEndpoints.register(this);

        ReactionEndpoints.register(this);

        EventEndpoints.register(this);

        NeighbourEndpoints.register(this);

        MessageEndpoints.register(this);

        NotificationEndpoints.register(this);

        BusinessEndpoints.register(this);

        ProfileEndpoints.register(this);

        VerificationEndpoints.register(this);

        WebEndpoints.register(this);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer server = new ApiServer(port, System.getProperty("stubs.seed", "stubs/seed.json"));
        server.start();
        System.out.println("API stand-in listening on " + server.url());
    }

    public ApiServer start() {
        httpServer.start();
        Thread accept = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    java.net.Socket client = front.accept();
                    new Thread(() -> relay(client)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        httpServer.stop(0);
    }

    /** Base URL with the trailing slash Retrofit needs. */
    public String url() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/";
    }

    /** Routes without path parameters are tried first, so "/post/reply" wins over "/post/{postId}". */
    /**
     * The JDK server refuses a request line with characters a URI may not hold, such as the "|"
     * the app joins ids with in a query (web servers take it). Each connection comes in here: its
     * request line gets those characters percent-encoded and "Connection: close", then it is
     * passed on to the JDK server and the answer piped back.
     */
    private void relay(java.net.Socket client) {
        try (java.net.Socket socket = client;
             java.net.Socket inner = new java.net.Socket("127.0.0.1", httpServer.getAddress().getPort())) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                head.write(b);
                String text = head.toString("ISO-8859-1");
                if (text.endsWith("\r\n\r\n")) {
                    break;
                }
            }
            String text = head.toString("ISO-8859-1");
            int lineEnd = text.indexOf("\r\n");
            if (lineEnd < 0) {
                return;
            }
            StringBuilder line = new StringBuilder();
            for (char c : text.substring(0, lineEnd).toCharArray()) {
                // Only the request line is rewritten: "GET /x?ids=1|2 HTTP/1.1" goes on as "GET
                // /x?ids=1%7C2 HTTP/1.1".
                line.append("|[]{}^`\\\"".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
            }
            // Any Connection header from the client is dropped and close is sent instead, so the
            // JDK server ends the exchange after one answer and the pipe back reaches the end of
            // the stream.
            String headers = text.substring(lineEnd).replaceAll("(?i)\r\nConnection:[^\r]*", "");
            OutputStream toInner = inner.getOutputStream();
            toInner.write((line + "\r\nConnection: close" + headers).getBytes(StandardCharsets.ISO_8859_1));
            toInner.flush();
            Thread body = new Thread(() -> {
                try {
                    pipe(in, toInner);
                } catch (IOException ignored) {
                }
            });
            body.setDaemon(true);
            body.start();
            pipe(inner.getInputStream(), socket.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    public void route(String method, String path, Handler handler) {
        Route route = new Route(method, path, handler);
        // literalRoutes counts the literal routes at the head of the list. Each new literal route
        // goes in at that index, so literal routes keep their registration order and stay ahead of
        // every pattern route.
        routes.add(route.names.isEmpty() ? literalRoutes++ : routes.size(), route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Repeated slashes are collapsed before matching, so "//account/forgot-password" still
        // finds its route. Percent escapes stay undecoded for matching and are decoded only in
        // path parameters.
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        String method = exchange.getRequestMethod();
        requests.add(method + " " + path);
        int status = 200;
        String contentType = "application/json";
        String body;
        try {
            // While maintenance is set, every request answers 503, matched or not.
            if (state.maintenance) {
                throw new ApiError(503, "Service unavailable");
            }
            Object result = null;
            boolean found = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(method) && m.matches()) {
                    Req req = new Req(this, exchange);
                    for (int i = 0; i < route.names.size(); i++) {
                        req.pathParams.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
                    }
                    // Handlers run one at a time under the State lock, since relay starts a thread
                    // for each connection.
                    synchronized (state) {
                        result = route.handler.handle(req);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new ApiError(404, "Not found: " + method + " " + path);
            }
            if (result instanceof byte[]) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, ((byte[]) result).length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write((byte[]) result);
                }
                return;
            }
            if (result instanceof Page) {
                contentType = "text/html; charset=utf-8";
                body = ((Page) result).html;
            } else {
                body = gson.toJson(result == null ? new JsonObject() : result);
            }
        } catch (ApiError e) {
            status = e.status;
            body = gson.toJson(Collections.singletonMap("message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = gson.toJson(Collections.singletonMap("message", String.valueOf(e)));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small PNG, one solid colour that the name picks, for the avatars and pictures served. */
    static byte[] solidImage(String name) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The hue comes from the low 8 bits of the name's hash: a hash ending in 0x80 gives a hue
        // of 128/255, about 0.5.
        java.awt.Color color = java.awt.Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A plain web page the app opens in a web view or browser. */
    public static class Page {
        final String html;

        public Page(String title, String text) {
            html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        }
    }

    /** One request: path, query and form parameters (several values per key), headers, caller. */
    public static class Req {
        public final Map<String, String> pathParams = new LinkedHashMap<>();
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        private final ApiServer server;
        private final HttpExchange exchange;

        Req(ApiServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.exchange = exchange;
            parse(exchange.getRequestURI().getRawQuery());
            byte[] raw = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9));
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(raw, StandardCharsets.UTF_8));
            }
        }

        public String path(String name) {
            return pathParams.get(name);
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String param(String name, String fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        public String required(String name, String message) {
            String value = param(name);
            if (value == null || value.trim().isEmpty()) {
                throw new ApiError(400, message);
            }
            return value;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The signed-in member, from X-Auth-AccountId and X-Auth-Token; 401 when not signed in. */
        public JsonObject me() {
            JsonObject account = server.state.accountForToken(header("X-Auth-Token"));
            // The token must belong to an account, and X-Auth-AccountId must be that account's id.
            // If either check fails, the answer is 401.
            if (account == null || !account.get("id").getAsString().equals(header("X-Auth-AccountId"))) {
                throw new ApiError(401, "Your session has expired. Please log in again.");
            }
            return account;
        }

        private void parse(String encoded) throws IOException {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        private void parseMultipart(byte[] raw, String boundary) {
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                // The CRLF before the next delimiter is cut off. max keeps the end index from
                // falling below the start on a part with no content.
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) {
                    continue;
                }
                if (head.contains("filename=")) {
                    files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    // Field values are turned back from ISO-8859-1 into their bytes and read as
                    // UTF-8, so multibyte text survives. Files keep the raw bytes.
                    params.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                            .add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
