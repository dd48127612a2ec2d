/*
 * Stand-in for the app's server (stubs/server): the HTTPS API under /icare and the push channel
 * the app talks to, working on the state loaded from stubs/server/seed.json (Store).
 *
 * Start: java stubserver.StubServer [httpsPort [pushPort [homeDir]]]  (8443, 5000, stubs/server);
 * type "push USER" on standard input to send that user's open push connections a pull.
 * Tests: new StubServer().start(0, 0), then getHttpsPort() / getPushPort(), and stop().
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.Model.Account;

public final class StubServer {

    /** Password of stubs/server/server.jks and of its key "server" (CN=localhost, self-signed). */
    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final int DEFAULT_HTTPS_PORT = 8443;
    public static final int DEFAULT_PUSH_PORT = 5000;

    /** The browser pages the app opens (LoginActivity, SettingsActivity). */
    private static final Map<String, String> PAGES = Map.of(
            "/icare/consumer.html", "找回密码",
            "/icare/open/about_us", "关于我们",
            "/icare/open/privacy_policy", "隐私政策",
            "/icare/open/disclaimer", "免责声明",
            "/icare/open/help", "帮助");

    private final Path home;
    private final Store store;
    private HttpsServer https;
    private ExecutorService executor;
    private PushServer push;
    private volatile String emptyReplyTo;

    /** State from stubs/server/seed.json (relative to the working directory, the project root). */
    public StubServer() throws IOException {
        this(Paths.get("stubs", "server"));
    }

    /** home holds seed.json, server.jks, icons/ and the APK the seed names. */
    public StubServer(Path home) throws IOException {
        this.home = home;
        this.store = new Store(home.resolve("seed.json"));
    }

    /** Starts both listeners on localhost; port 0 takes a free port (see the getters). */
    public synchronized void start(int httpsPort, int pushPort) throws IOException {
        SSLContext ssl;
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = Files.newInputStream(home.resolve("server.jks"))) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            // the JDK's own TLS, whatever provider a host (e.g. Robolectric) puts first
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS from server.jks", e);
        }
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/icare/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-https");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        https.start();
        push = new PushServer(ssl, store, pushPort);
        log("HTTPS on https://localhost:" + getHttpsPort() + "/icare, push on localhost:" + getPushPort());
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public int getPushPort() {
        return push.port();
    }

    public synchronized void stop() {
        if (https != null)
            https.stop(0);
        if (executor != null)
            executor.shutdownNow();
        if (push != null)
            push.stop();
        log("stopped");
    }

    /** Sends a pull (status 2) to the user's open push connections; returns how many got it. */
    public int push(String userName) {
        return push.push(userName);
    }

    /**
     * Adds or replaces a task of the user's worker (TaskInfo keys; times may be "D+0 10:00"),
     * as the office would, and pushes a pull to that worker.
     */
    public void addTask(String userName, String taskJson) {
        store.addTask(userName, taskJson);
        push(userName);
    }

    /** Adds or replaces a message to the user's worker (MessageInfo keys) and pushes a pull. */
    public void addMessage(String userName, String messageJson) {
        store.addMessage(userName, messageJson);
        push(userName);
    }

    /** Adds or replaces a booked service of the user's worker (ServiceInfo keys) and pushes a pull. */
    public void addService(String userName, String serviceJson) {
        store.addService(userName, serviceJson);
        push(userName);
    }

    /** The server's view of a task, with its workerId (0 = not assigned); null if unknown. */
    public JsonObject getTask(String id) {
        return store.task(id);
    }

    public JsonObject getSenior(int seniorId) {
        return store.senior(seniorId);
    }

    public JsonObject getMessage(int id) {
        return store.message(id);
    }

    public int getOnDuty(String userName) {
        return store.onDuty(userName);
    }

    public boolean hasAppraisalPayment(String taskId) {
        return store.hasAppraisalPayment(taskId);
    }

    /** What the app sent: "health", "nightWatch", "beacon" or "crash" records, oldest first. */
    public List<JsonObject> getRecords(String kind) {
        return store.records(kind);
    }

    /** /auth answers UPGRADE_REQUIRED to app versions (versionName) below this. */
    public void setMinAppVersion(String version) {
        store.minAppVersion = version;
    }

    /** z4 answers this command (null: none) with 200 and no body, which the app reads as no response. */
    public void setEmptyReplyTo(String cmd) {
        emptyReplyTo = cmd;
    }

    /** /upgrade serves the APK to version codes below this, else 404. */
    public void setLatestVersionCode(int versionCode) {
        store.latestVersionCode = versionCode;
    }

    // ---- HTTPS ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/icare/auth")) {
                if (expect(ex, "POST")) {
                    JsonObject reply = store.auth(query);
                    log("auth " + query.get("user_name") + " -> " + reply);
                    sendJson(ex, reply, false);
                }
            } else if (path.equals("/icare/z4")) {
                if (expect(ex, "POST"))
                    z4(ex, query);
            } else if (path.equals("/icare/upgrade")) {
                if (expect(ex, "GET"))
                    upgrade(ex, query);
            } else if (path.equals("/icare/icon")) {
                if (expect(ex, "GET"))
                    icon(ex, query);
            } else if (path.equals("/icare/crash")) {
                if (expect(ex, "POST"))
                    crash(ex);
            } else if (PAGES.containsKey(path)) {
                if (expect(ex, "GET")) {
                    String title = PAGES.get(path);
                    String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                            + "</title></head><body><h1>" + title + "</h1><p>服务器替身页面（stubs/server）。</p></body></html>";
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                log(method + " " + path + " -> 404");
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            log(method + " " + path + " failed: " + e);
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void z4(HttpExchange ex, Map<String, String> query) throws IOException {
        String cmd = query.get("cmd");
        String user = query.get("user_name");
        if (emptyReplyTo != null && emptyReplyTo.equals(cmd)) {
            log("z4 " + cmd + " " + user + " -> empty reply");
            send(ex, 200, "application/json; charset=utf-8", new byte[0]);
            return;
        }
        Account account = store.signedIn(user, query.get("ticket"));
        JsonObject reply;
        if (account == null) {
            // code 1: the app's push service logs out on it (PushService.pullNotification)
            reply = error(1, "invalid ticket");
        } else {
            String payload = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .get("payload");
            JsonObject request = null;
            try {
                request = JsonParser.parseString(payload).getAsJsonObject();
            } catch (RuntimeException e) {
                // no payload, or not a JSON object
            }
            if (request == null) {
                reply = error(1, "payload is not a JSON object");
            } else {
                try {
                    reply = store.execute(cmd, account, request);
                } catch (Store.Refused r) {
                    reply = error(r.code, r.getMessage());
                }
                if (reply == null) {
                    log("z4 " + cmd + " " + user + " -> 404 (no such command)");
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
            }
        }
        log("z4 " + cmd + " " + user + " -> code " + reply.get("code")
                + (reply.has("error") ? " " + reply.get("error") : ""));
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        sendJson(ex, reply, accept != null && accept.contains("gzip"));
    }

    private void upgrade(HttpExchange ex, Map<String, String> query) throws IOException {
        int versionCode;
        try {
            versionCode = Integer.parseInt(query.get("app_version"));
        } catch (NumberFormatException e) {
            log("upgrade: bad app_version " + query.get("app_version") + " -> 400");
            send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        if (!"enurse".equals(query.get("app_name")) || versionCode >= store.latestVersionCode) {
            log("upgrade " + query.get("app_name") + " " + versionCode + " -> 404 (no update)");
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        log("upgrade " + versionCode + " -> " + store.apk);
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(home.resolve(store.apk)));
    }

    /** GET /icare/icon?name=senior_1.png&user_name=..&ticket=..&udid=.. (the seed's icon paths). */
    private void icon(HttpExchange ex, Map<String, String> query) throws IOException {
        String name = query.get("name");
        Path file = name == null || !name.matches("[A-Za-z0-9_.-]+") ? null : home.resolve("icons").resolve(name);
        if (store.signedIn(query.get("user_name"), query.get("ticket")) == null) {
            log("icon " + name + " -> 403 (bad ticket)");
            send(ex, 403, "text/plain", new byte[0]);
        } else if (file == null || !Files.isRegularFile(file)) {
            log("icon " + name + " -> 404");
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            log("icon " + name + " -> 200");
            send(ex, 200, "image/png", Files.readAllBytes(file));
        }
    }

    /** BugReportTask's form: kept in memory and logged. */
    private void crash(HttpExchange ex) throws IOException {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject report = new JsonObject();
        for (String key : new String[] { "udid", "type", "manufacturer", "model", "os_version", "app_version",
                "data", "crash" })
            report.addProperty(key, form.get(key));
        store.record("crash", report);
        String crash = form.getOrDefault("crash", "");
        log("crash report from " + form.get("udid") + " (" + form.get("model") + ", app " + form.get("app_version")
                + "): " + (crash.isEmpty() ? "no crash" : crash.lines().findFirst().orElse("")) + ", data "
                + form.getOrDefault("data", "").length() + " chars");
        send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean expect(HttpExchange ex, String method) throws IOException {
        if (method.equals(ex.getRequestMethod()))
            return true;
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> 405");
        send(ex, 405, "text/plain", new byte[0]);
        return false;
    }

    private static JsonObject error(int code, String error) {
        JsonObject reply = Store.code(code);
        reply.addProperty("error", error);
        return reply;
    }

    private static void sendJson(HttpExchange ex, JsonObject reply, boolean gzip) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                out.write(body);
            }
            body = bytes.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** a=1&b=2 (URL-encoded, UTF-8); empty parts, like the app's leading '&', are skipped. */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null)
            return map;
        for (String part : raw.split("&")) {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void log(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [stub-server] " + message);
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTPS_PORT;
        int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PUSH_PORT;
        Path home = args.length > 2 ? Paths.get(args[2]) : Paths.get("stubs", "server");
        StubServer server = new StubServer(home);
        server.start(httpsPort, pushPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        log("type \"push USER\" to send USER's push connections a pull");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("push"))
                server.push(words[1]);
            else if (!line.isBlank())
                log("unknown command; type \"push USER\"");
        }
        // standard input closed (e.g. started in the background): keep serving
        Thread.currentThread().join();
    }
}
