package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app maker's back-end (which cannot be had), on this machine: the API under
 * https://localhost:PORT/api/ (settings, fandecks and colours, products, calculator, inspirations,
 * stores, device info), the sign-in service (register, login, password reset), feedback, the demo
 * check (a licence server: it always refuses) and the images under /app-images/, also served over
 * plain http. Its certificate for localhost is in localhost.p12 beside this class, which the run and
 * the tests use as their trust store. The data comes from {@link BackendData}; users and device
 * info are kept in memory.
 *
 * Start: {@link #start(int, int)}, {@link #stop()}; the app's URL resources name the https port
 * {@link #DEFAULT_PORT} (system property stubs.server.port, else 8443).
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = Integer.getInteger("stubs.server.port", 8443);
    static final String KEYSTORE_PASSWORD = "stubserver";
    /** The demo check's reply: a server time no demo period reaches, so the demo is always over. */
    static final String DEMO_REFUSED = "{\"status_code\":\"0\",\"message\":\"This demo version has expired.\","
            + "\"timestamp\":\"9999-12-31 23:59:59\"}";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern APP_PATH = Pattern.compile("/api/v2/apps/([^/]+)/(.+)");
    private static final Pattern STRIPES = Pattern.compile("fandecks/(\\d+)/strips/getAllByApplicationId2");
    private static final Pattern IMAGE = Pattern.compile("/app-images/([A-Za-z0-9._-]+\\.png)");

    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor;
    private final BackendData data;
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final List<JsonObject> deviceInfos = Collections.synchronizedList(new ArrayList<>());
    private final List<String> resets = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(int httpsPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext(BackendData.IMAGES, this::handle);
        http.setExecutor(executor);
        data = new BackendData("http://localhost:" + http.getAddress().getPort());
    }

    /** Starts both servers; port 0 takes any free port. */
    public static BackendServer start(int httpsPort, int httpPort) throws IOException {
        BackendServer server = new BackendServer(httpsPort, httpPort);
        server.https.start();
        server.http.start();
        return server;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** Device info bodies received through v2/apps/{appId}/mobileAppInformations. */
    public List<JsonObject> deviceInfos() {
        return new ArrayList<>(deviceInfos);
    }

    /** E-mail addresses whose password reset was asked for. */
    public List<String> resets() {
        return new ArrayList<>(resets);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("localhost.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in server certificate unusable", e);
        }
    }

    /** One reply: status, content type and body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, String body) {
            return new Reply(status, JSON, body.getBytes(StandardCharsets.UTF_8));
        }

        /** An error the app reads as failure: no "Code", "true" or "200" in it. */
        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("status_code", "0");
            body.addProperty("message", message);
            return json(status, body.toString());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (RuntimeException e) {
            reply = Reply.error(500, "server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        Matcher image = IMAGE.matcher(path);
        if (image.matches() && method.equals("GET")) {
            return image(image.group(1));
        }
        if (exchange.getLocalAddress().getPort() != httpsPort()) {
            return Reply.error(404, "not found: " + path);
        }
        Matcher appPath = APP_PATH.matcher(path);
        if (appPath.matches()) {
            return appCall(method, appPath.group(1), appPath.group(2), exchange);
        }
        if (path.equals("/api/v2/appsettings") && method.equals("GET")) {
            String appId = query.get("appid");
            if (appId == null) {
                return Reply.error(400, "appid missing");
            }
            return data.knowsApp(appId) ? Reply.json(200, data.settings(appId)) : Reply.error(404, "unknown app id " + appId);
        }
        if (path.equals("/democheck") && method.equals("GET")) {
            return Reply.json(200, DEMO_REFUSED);
        }
        if (path.equals("/feedback") && method.equals("POST")) {
            return feedback(readForm(exchange));
        }
        if (path.startsWith("/api/registeredUsers/")) {
            return signIn(method, path.substring("/api/registeredUsers/".length()), query, exchange);
        }
        if (path.startsWith("/api/fandecks/") && method.equals("GET")) {
            try {
                String detail = data.fandeckDetail(Long.parseLong(path.substring("/api/fandecks/".length())));
                return detail == null ? Reply.error(404, "unknown fandeck") : Reply.json(200, detail);
            } catch (NumberFormatException e) {
                return Reply.error(400, "bad fandeck id");
            }
        }
        String name = path.startsWith("/api/") ? path.substring("/api/".length()) : path;
        boolean catalogue = name.equals("fandecks") || name.equals("stores") || data.isDocument(name);
        if (!catalogue || !method.equals("GET")) {
            return Reply.error(404, "not found: " + method + " " + path);
        }
        String appId = query.get("appId");
        if (appId == null) {
            return Reply.error(400, "appId missing");
        }
        if (!data.knowsApp(appId)) {
            return name.equals("stores") ? storesError(404) : Reply.error(404, "unknown app id " + appId);
        }
        if (name.equals("stores")) {
            return stores(appId, query);
        }
        Date since;
        try {
            since = query.containsKey("lastUpdated") ? BackendData.parseDate(query.get("lastUpdated")) : null;
            String body = name.equals("fandecks") ? data.fandeckList(appId, since) : data.document(name, appId, since);
            return Reply.json(200, body);
        } catch (ParseException e) {
            return Reply.error(400, "lastUpdated is not yyyy-MM-dd HH:mm:ss");
        }
    }

    private Reply image(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("images/" + name)) {
            return in == null ? Reply.error(404, "no image " + name) : new Reply(200, "image/png", in.readAllBytes());
        }
    }

    /** Calls under v2/apps/{appId}/: the colours of the app's fandecks and its device info. */
    private Reply appCall(String method, String appId, String rest, HttpExchange exchange) throws IOException {
        if (!data.knowsApp(appId)) {
            return Reply.error(404, "unknown app id " + appId);
        }
        Matcher stripes = STRIPES.matcher(rest);
        if (stripes.matches() && method.equals("GET")) {
            String colours = data.colours(appId, Long.parseLong(stripes.group(1)));
            return colours == null ? Reply.error(404, "unknown fandeck for app " + appId) : Reply.json(200, colours);
        }
        if (rest.equals("mobileAppInformations") && method.equals("POST")) {
            JsonObject info;
            try {
                info = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                return Reply.error(400, "body is not a JSON object");
            }
            if (!info.has("Id") || !appId.equals(info.get("Id").getAsString())) {
                return Reply.error(400, "Id does not match the app id of the path");
            }
            deviceInfos.add(info);
            return Reply.json(200, "{\"status_code\":\"1\",\"message\":\"saved\"}");
        }
        return Reply.error(404, "not found: " + method + " " + rest);
    }

    /** Stores inside the box minLat..maxLat, minLon..maxLon, with an optional productId. */
    private Reply stores(String appId, Map<String, String> query) {
        double[] box = new double[4];
        String[] names = {"minLat", "maxLat", "minLon", "maxLon"};
        Long productId = null;
        try {
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(query.get(names[i]));
            }
            if (query.containsKey("productId")) {
                productId = Long.parseLong(query.get("productId"));
            }
        } catch (RuntimeException e) {
            return storesError(400);
        }
        return new Reply(200, "text/xml; charset=utf-8",
                data.stores(appId, box[0], box[1], box[2], box[3], productId).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply storesError(int status) {
        return new Reply(status, "text/xml; charset=utf-8", "<result>false</result>".getBytes(StandardCharsets.UTF_8));
    }

    /** The sign-in service: registerFromApp, loginFromApp, resetFromApp. */
    private Reply signIn(String method, String call, Map<String, String> query, HttpExchange exchange) throws IOException {
        Map<String, String> form = method.equals("POST") ? readForm(exchange) : new HashMap<>();
        if (!data.knowsApp(query.get("appId"))) {
            return Reply.error(404, "unknown app id");
        }
        String email = form.containsKey("email") ? form.get("email") : query.get("email");
        if (email == null || !email.contains("@")) {
            return Reply.error(400, "e-mail address missing");
        }
        String key = email.trim().toLowerCase(Locale.ROOT);
        String[] user = users.get(key);
        if (call.equals("resetFromApp") && (method.equals("DELETE") || method.equals("POST"))) {
            if (user == null) {
                return Reply.error(404, "no user with this e-mail address");
            }
            resets.add(key);
            return Reply.json(200, "{\"status_code\":\"1\",\"message\":\"reset mail sent\"}");
        }
        if (!method.equals("POST")) {
            return Reply.error(405, "method not allowed");
        }
        String password = form.get("password");
        if (password == null || password.isEmpty()) {
            return Reply.error(400, "password missing");
        }
        if (call.equals("registerFromApp")) {
            String name = form.get("name");
            if (name == null || name.trim().isEmpty()) {
                return Reply.error(400, "name missing");
            }
            synchronized (users) {
                if (users.containsKey(key)) {
                    return Reply.error(409, "e-mail address already registered");
                }
                String code = String.format("PR-%04d", users.size() + 1);
                users.put(key, new String[] {name, password, code});
                return Reply.json(200, "{\"Code\":\"" + code + "\"}");
            }
        }
        if (call.equals("loginFromApp")) {
            if (user == null || !user[1].equals(password)) {
                return Reply.error(401, "wrong e-mail address or password");
            }
            JsonObject body = new JsonObject();
            body.addProperty("Code", user[2]);
            body.addProperty("Name", user[0]);
            return Reply.json(200, body.toString());
        }
        return Reply.error(404, "not found: " + call);
    }

    /** Feedback: the app shows success when the body contains "true", an error for "false". */
    private Reply feedback(Map<String, String> form) {
        String[] fields = {"appID", "email", "feedback_text", "phone_specs"};
        String problem = data.knowsApp(form.get("appID")) ? null : "unknown app id";
        for (String field : fields) {
            if (problem == null && (form.get(field) == null || form.get(field).trim().isEmpty())) {
                problem = field + " missing";
            }
        }
        if (problem != null) {
            return Reply.json(400, "{\"success\":false,\"message\":\"" + problem + "\"}");
        }
        return Reply.json(200, "{\"success\":true}");
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** A form body; the app's HttpClient sends it in ISO-8859-1 unless it names a charset. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(type);
        Charset encoding = charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.ISO_8859_1;
        return decodeForm(new String(readBody(exchange), StandardCharsets.US_ASCII), encoding);
    }

    private static Map<String, String> decodeForm(String raw, Charset encoding) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, encoding), URLDecoder.decode(value, encoding));
        }
        return values;
    }
}
