// Stand-in for the operator's servers: answers the app's HTTP(S) calls on this machine from the state in seed.json.
package ch.lordaro.mtel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One server for every operator host: https on 127.0.0.1:443, http on 127.0.0.1:80. The app reaches it
 * unchanged when its JVM runs with -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=target/stub-tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * (both paths relative to the project folder, which must be the working directory).
 * A request goes to the route with the longest path prefix for its method and Host header.
 */
public class Backend {

    /** Every https host the code names; they all go into the certificate's SAN. */
    static final String[] HTTPS_HOSTS = {"carrier.example", "api.example", "selfcare.example", "tariff-api.example",
            "chat.example", "prelive.push.example", "mtel.at", "www.onlineaufladen.at", "apprtc.appspot.com",
            "computeengineondemand.appspot.com"};
    static final File SEED = new File("stubs/backend/seed.json");
    static final File TLS_DIR = new File("target/stub-tls");
    public static final File TRUST_STORE = new File(TLS_DIR, "trust.p12");
    public static final String STORE_PASSWORD = "changeit";
    // A Robolectric sandbox loads its own copy of this class; the copy started last takes over the ports.
    private static final String JVM_KEY = "ch.lordaro.mtel.stub.Backend.stop";

    private static Backend instance;
    private static Runnable owner;

    private final List<Route> routes = new ArrayList<>();
    /** "METHOD host path" of every request served since the last reset, for tests. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private JsonObject state;
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;
    private final List<Runnable> stoppers = new ArrayList<>();

    private Backend() {
        route("POST", "api.example", "/selfcare/api/login", this::login);
        route("POST", "api.example", "/selfcare/api/logout", this::logout);
        route("GET", "carrier.example", "/selfcare/api/arena_sport_url", this::arenaSportUrl);
        route("GET", "carrier.example", "/arena/", this::arenaStream);
        ChatRoutes.register(this);
        VoiceServer.register(this);
        SelfcareRoutes.register(this);
        RadioRoutes.register(this);
        NetFilmRoutes.register(this);
        TariffProfileRoutes.register(this);
    }

    /** Starts the backend once per JVM (state loaded from seed.json) and returns it. */
    public static synchronized Backend start() {
        Object other = System.getProperties().get(JVM_KEY);
        if (instance == null || other != owner) {
            // Another sandbox's copy took over the ports since: stop it and serve from this copy again.
            if (other instanceof Runnable) ((Runnable) other).run();
            Backend b = new Backend();
            try {
                b.reset();
                b.listen();
            } catch (Exception e) {
                b.stop();
                throw new IllegalStateException("backend did not start", e);
            }
            owner = b::stop;
            System.getProperties().put(JVM_KEY, owner);
            instance = b;
        }
        return instance;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Backend listening on https://127.0.0.1:443 and http://127.0.0.1:80");
    }

    // _____________ROUTES_____________

    public interface Handler {
        Reply handle(Request req) throws IOException;
    }

    private static final class Route {
        final String method, host, prefix;
        final Handler handler;
        Route(String method, String host, String prefix, Handler handler) {
            this.method = method; this.host = host; this.prefix = prefix; this.handler = handler;
        }
    }

    /** Adds an endpoint: requests with this method and host whose path starts with prefix go to handler. */
    public void route(String method, String host, String prefix, Handler handler) {
        routes.add(new Route(method, host, prefix, handler));
    }

    public static final class Request {
        public final String method, host, path, query;
        /** The path after the route's prefix, e.g. the token of ".../details/{token}". */
        public final String rest;
        public final byte[] body;
        Request(String method, String host, String path, String query, String rest, byte[] body) {
            this.method = method; this.host = host; this.path = path; this.query = query; this.rest = rest; this.body = body;
        }
        /** The body as a JSON object, or null when it is not one. */
        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    public static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        public Reply(int code, String type, byte[] body) {
            this.code = code; this.type = type; this.body = body;
        }
        public static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
        /** {"status":"ok"}, plus key/value pairs given as alternate arguments. */
        public static Reply ok(String... keyValues) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "ok");
            for (int i = 0; i + 1 < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
            return json(o);
        }
        /** {"status":"ok","key":value} */
        public static Reply ok(String key, JsonElement value) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "ok");
            o.add(key, value);
            return json(o);
        }
        /** {"status":"error","error_code":code} */
        public static Reply error(String code) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "error");
            o.addProperty("error_code", code);
            return json(o);
        }
        public static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
        if (host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        requests.add(method + " " + host + " " + path);
        Route best = null;
        for (Route r : routes) {
            if (r.method.equals(method) && r.host.equals(host) && path.startsWith(r.prefix)
                    && (best == null || r.prefix.length() > best.prefix.length())) best = r;
        }
        Reply reply = Reply.notFound();
        if (best != null) {
            Request req = new Request(method, host, path, ex.getRequestURI().getRawQuery(),
                    path.substring(best.prefix.length()), readAll(ex.getRequestBody()));
            try {
                synchronized (this) {
                    reply = best.handler.handle(req);
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    // _____________STATE_____________

    /** Reloads the state from seed.json, dropping every change (logins, logouts, ...). */
    public synchronized Backend reset() {
        requests.clear();
        try {
            state = JsonParser.parseString(new String(Files.readAllBytes(SEED.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** The live state (the parsed seed.json and every change since); lock on the backend while using it. */
    public synchronized JsonObject state() {
        return state;
    }

    public synchronized JsonObject accountByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JsonElement e : state.getAsJsonArray("accounts")) {
            if (token.equals(str(e.getAsJsonObject(), "token"))) return e.getAsJsonObject();
        }
        return null;
    }

    public synchronized JsonObject accountByMsisdn(String msisdn) {
        for (JsonElement e : state.getAsJsonArray("accounts")) {
            if (msisdn.equals(str(e.getAsJsonObject(), "msisdn"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** Whether some account holds this token, i.e. whether it is still accepted. */
    public boolean tokenValid(String token) {
        return accountByToken(token) != null;
    }

    /** The string at key, or null when it is missing or JSON null. */
    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // _____________ENDPOINTS_____________

    private Reply login(Request req) {
        JsonObject body = req.json();
        String msisdn = str(body, "msisdn"), password = str(body, "password");
        if (msisdn == null || msisdn.isEmpty() || password == null || password.isEmpty()) {
            return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        }
        JsonObject account = accountByMsisdn(msisdn);
        if (account == null || !password.equals(str(account, "password"))) {
            return Reply.error("ERR_CODE_CHANGEPWD_WRONG_PASS");
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        account.addProperty("token", token.toString());
        return Reply.ok("token", token.toString());
    }

    private Reply logout(Request req) {
        String token = str(req.json(), "token");
        if (token == null || token.isEmpty()) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        JsonObject account = accountByToken(token);
        if (account == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        account.remove("token");
        return Reply.ok();
    }

    private Reply arenaSportUrl(Request req) {
        String url = str(state.getAsJsonObject("arena_sport"), "url");
        return url == null ? Reply.error("ERR_CODE_SYSTEM_ERROR") : Reply.ok("arena_sport_url", url);
    }

    /** The Arena Sport stream: live.m3u8 lists one segment per entry of segment_seconds, segN.ts serves segment N. */
    private Reply arenaStream(Request req) {
        JsonObject arena = state.getAsJsonObject("arena_sport");
        JsonArray seconds = arena == null ? null : arena.getAsJsonArray("segment_seconds");
        if (seconds == null) return Reply.notFound();
        if (req.rest.equals("live.m3u8")) {
            double longest = 0;
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < seconds.size(); i++) {
                longest = Math.max(longest, seconds.get(i).getAsDouble());
                list.append("#EXTINF:").append(seconds.get(i).getAsDouble()).append(",\nseg").append(i).append(".ts\n");
            }
            String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(longest)
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n" + list + "#EXT-X-ENDLIST\n";
            return new Reply(200, "application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8));
        }
        if (req.rest.matches("seg\\d{1,6}\\.ts") && Integer.parseInt(req.rest.replaceAll("\\D", "")) < seconds.size()) {
            byte[] packet = new byte[188]; // one MPEG-TS null packet
            Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47; packet[1] = 0x1F; packet[2] = (byte) 0xFF; packet[3] = 0x10;
            return new Reply(200, "video/mp2t", packet);
        }
        return Reply.notFound();
    }

    // _____________SERVERS_____________

    private void listen() throws Exception {
        makeStores();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(TLS_DIR, "backend.p12"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::serve);
            s.setExecutor(executor);
            s.start();
        }
    }

    /** Has stop() also run this, e.g. to close a server that a routes file started. */
    public void onStop(Runnable stopper) {
        stoppers.add(stopper);
    }

    private void stop() {
        for (Runnable stopper : stoppers) stopper.run();
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** Makes target/stub-tls/backend.p12 (key, SAN = HTTPS_HOSTS) and trust.p12 (its certificate) when missing. */
    private static void makeStores() throws IOException, InterruptedException {
        File key = new File(TLS_DIR, "backend.p12"), cert = new File(TLS_DIR, "backend.crt"), san = new File(TLS_DIR, "san");
        StringBuilder names = new StringBuilder("SAN=");
        for (String h : HTTPS_HOSTS) names.append(names.length() > 4 ? "," : "").append("dns:").append(h);
        if (key.isFile() && TRUST_STORE.isFile() && san.isFile()
                && names.toString().equals(new String(Files.readAllBytes(san.toPath()), StandardCharsets.UTF_8))) return;
        TLS_DIR.mkdirs();
        for (File f : new File[]{key, cert, TRUST_STORE, san}) f.delete();
        keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HTTPS_HOSTS[0], "-ext", names.toString(), "-storetype", "PKCS12",
                "-keystore", key.getPath(), "-storepass", STORE_PASSWORD);
        keytool("-exportcert", "-alias", "backend", "-keystore", key.getPath(), "-storepass", STORE_PASSWORD,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", TRUST_STORE.getPath(), "-storepass", STORE_PASSWORD);
        Files.write(san.toPath(), names.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
