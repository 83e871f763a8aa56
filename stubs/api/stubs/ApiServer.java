// A stand-in for the SDK's backend API, for tests and runs on this machine; not the real service.
// Written from the SDK's own calls: SDK init and Adjust events, experiment variants, the latest
// portal version and its zip, and the session API (JWT tokens, refresh, disconnects). Point the SDK
// at it with the system property candlestick.sdk.apiBaseUrl = baseUrl().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    /** One request as the server received it, with the status it answered. */
    public static final class Received {
        public final String method, path, body;
        public final Map<String, String> params, headers;
        public volatile int status;

        Received(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
            this.method = method; this.path = path; this.params = params; this.headers = headers; this.body = body;
        }
    }

    private static final class Session {
        final String sid, accountId, phoneNumber;
        volatile String refreshToken;
        volatile boolean ended;

        Session(String sid, String accountId, String phoneNumber) {
            this.sid = sid; this.accountId = accountId; this.phoneNumber = phoneNumber;
        }
    }

    private static final class Reply extends Exception {
        final int status;
        final String body;

        Reply(int status, String body) { super(body); this.status = status; this.body = body; }
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> initIds = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> experiments = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> challenges = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger challengesToIssue = new AtomicInteger();
    private final Map<String, Reply> nextReplies = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private HttpServer server;
    private volatile File portalDir;
    private static final long refreshTtlSeconds = 30L * 24 * 3600;
    private volatile long accessTtlSeconds = 3600;

    public ApiServer() {
        random.nextBytes(jwtKey);
        experiments.put("remote_portal", new String[]{"enabled", "enabled", "enabled", "disabled"});
        experiments.put("close_button", new String[]{"top-right", "top-left", "bottom-right", "bottom-left"});
        experiments.put("consent_flow", new String[]{"available"});
    }

    public synchronized ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) { server.stop(0); server = null; executor.shutdownNow(); }
    }

    public String baseUrl() { return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort(); }

    public List<Received> received() { synchronized (received) { return new ArrayList<>(received); } }

    public void clearReceived() { received.clear(); }

    /** Writes a small portal of that version into dir and serves it. */
    public File createPortal(File dir, String version) throws IOException, JSONException {
        dir.mkdirs();
        Files.write(new File(dir, "package.json").toPath(), new JSONObject().put("name", "sdk-ui").put("version", version)
                .toString(2).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "index.html").toPath(), ("<!doctype html><html><head><title>Portal " + version
                + "</title></head><body><div id=\"portal\" data-version=\"" + version + "\"></div></body></html>").getBytes(StandardCharsets.UTF_8));
        portalDir = dir;
        return dir;
    }

    /** Sets the variants of an experiment; installations are bucketed over them by a hash. */
    public void setExperiment(String name, String... variants) { experiments.put(name, variants.clone()); }

    public void setAccessTokenTtlSeconds(long seconds) { accessTtlSeconds = seconds; }

    /** The next n API requests (not session calls) are answered with a reCAPTCHA challenge. */
    public void challengeNext(int n) { challengesToIssue.set(n); }

    public List<String> issuedChallenges() { synchronized (challenges) { return new ArrayList<>(challenges); } }

    /** The next request whose path starts with the prefix gets this status and body instead. */
    public void answerNextWith(String pathPrefix, int status, String body) { nextReplies.put(pathPrefix, new Reply(status, body)); }

    public boolean isSessionActive(String sid) { Session s = sessions.get(sid); return s != null && !s.ended; }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        byte[] bodyBytes = exchange.getRequestBody().readAllBytes();
        Received request = new Received(exchange.getRequestMethod(), path, parseQuery(exchange.getRequestURI().getRawQuery()), headers,
                new String(bodyBytes, StandardCharsets.UTF_8));
        received.add(request);
        int status;
        byte[] out;
        String type = "application/json";
        try {
            Object answer = route(request);
            status = answer == null ? 204 : 200;
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "application/zip";
            } else {
                out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply reply) {
            status = reply.status;
            out = reply.body.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = error(String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
        }
        request.status = status;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(Received r) throws Exception {
        for (Map.Entry<String, Reply> next : nextReplies.entrySet()) {
            if (r.path.startsWith(next.getKey()) && nextReplies.remove(next.getKey(), next.getValue())) {
                throw next.getValue();
            }
        }
        if (r.path.startsWith("/v1/sessions")) {
            return sessions(r);
        }
        String auth = r.headers.get("authorization");
        if (auth != null) {
            bearerSession(auth);
        }
        if (challengesToIssue.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            String id = UUID.randomUUID().toString();
            challenges.add(id);
            throw new Reply(403, new JSONObject().put("challenge", "recaptcha").put("challengeId", id).toString());
        }
        if (r.method.equals("POST") && r.path.startsWith("/event/sdk_init/")) {
            jsonBody(r, "packageName", "platform", "deviceId", "sdkVersion");
            String initId = UUID.randomUUID().toString();
            initIds.add(initId);
            return new JSONObject().put("initId", initId);
        }
        if (r.method.equals("POST") && r.path.matches("/[^/]+/sdk/event/[^/]+")) {
            String initId = jsonBody(r, "packageName", "platform").optString("initId", null);
            if (initId != null && !initIds.contains(initId)) {
                throw new Reply(400, error("unknown initId " + initId));
            }
            return null;
        }
        if (r.method.equals("GET") && r.path.matches("/v2/sdk/variants/[^/]+/json-payload")) {
            return variants(required(r.params, "installationId"));
        }
        if (r.method.equals("GET") && r.path.equals("/versions/sdk-ui")) {
            required(r.params, "packageName", "platform", "installationId", "sdkVersion");
            return new JSONObject().put("ui", portalVersion());
        }
        if (r.method.equals("GET") && r.path.matches("/vendor-sdk-ui-v[^/]+\\.zip")) {
            String version = r.path.substring("/vendor-sdk-ui-v".length(), r.path.length() - ".zip".length());
            if (!version.equals(portalVersion())) {
                throw new Reply(404, error("no portal " + version));
            }
            return zip(portalDir);
        }
        throw new Reply(404, error("no route " + r.method + " " + r.path));
    }

    private JSONObject variants(String installationId) throws Exception {
        JSONObject chosen = new JSONObject();
        synchronized (experiments) {
            for (Map.Entry<String, String[]> e : experiments.entrySet()) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest((installationId + ":" + e.getKey()).getBytes(StandardCharsets.UTF_8));
                int bucket = ((hash[0] & 0xff) << 8 | (hash[1] & 0xff)) % e.getValue().length;
                chosen.put(e.getKey(), e.getValue()[bucket]);
            }
        }
        JSONObject answer = new JSONObject().put("experiments", chosen)
                .put("isRemotePortalAllowed", !"disabled".equals(chosen.optString("remote_portal")))
                .put("isConsentFlowAvailable", !"unavailable".equals(chosen.optString("consent_flow")));
        String position = chosen.optString("close_button", "");
        if (!position.isEmpty()) {
            answer.put("portalCloseButtonStyle", new JSONObject().put("position", position)
                    .put("margin", new JSONObject().put("h", 16).put("v", 16))
                    .put("size", new JSONObject().put("w", 32).put("h", 32)));
        }
        return answer;
    }

    private String portalVersion() throws Exception {
        File dir = portalDir;
        File packageJson = dir == null ? null : new File(dir, "package.json");
        if (packageJson == null || !packageJson.isFile()) {
            throw new Reply(404, error("no portal"));
        }
        return new JSONObject(new String(Files.readAllBytes(packageJson.toPath()), StandardCharsets.UTF_8)).getString("version");
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zip.closeEntry();
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    // ---- sessions ----

    private Object sessions(Received r) throws Exception {
        switch (r.path) {
            case "/v1/sessions": {
                JSONObject body = jsonBody(r, "accountId", "phoneNumber");
                Session session = new Session(UUID.randomUUID().toString(), body.getString("accountId"), body.getString("phoneNumber"));
                sessions.put(session.sid, session);
                return issue(session);
            }
            case "/v1/sessions/refresh": {
                String token = jsonBody(r, "refreshToken").getString("refreshToken");
                JSONObject claims = verify(token);
                Session session = sessions.get(claims.optString("sid"));
                if (session == null || session.ended || !token.equals(session.refreshToken)) {
                    throw new Reply(401, error("unknown or ended session"));
                }
                return issue(session);
            }
            case "/v1/sessions/disconnect":
                bearerSession(r.headers.get("authorization")).ended = true;
                return null;
            case "/v1/sessions/disconnect-all": {
                Session current = bearerSession(r.headers.get("authorization"));
                for (Session s : sessions.values()) {
                    if (s.accountId.equals(current.accountId)) {
                        s.ended = true;
                    }
                }
                return null;
            }
            default:
                throw new Reply(404, error("no route " + r.path));
        }
    }

    private synchronized JSONObject issue(Session session) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String access = jwt(new JSONObject().put("sub", session.accountId).put("sid", session.sid)
                .put("iat", now).put("exp", now + accessTtlSeconds));
        session.refreshToken = jwt(new JSONObject().put("sub", session.accountId).put("sid", session.sid)
                .put("exp", now + refreshTtlSeconds).put("ep", encrypt(session.phoneNumber)).put("jti", UUID.randomUUID().toString()));
        return new JSONObject().put("accessToken", access).put("refreshToken", session.refreshToken);
    }

    /** The active session of a valid access token in "Bearer ..."; 401 otherwise. */
    private Session bearerSession(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw new Reply(401, error("missing bearer token"));
        }
        JSONObject claims = verify(authorization.substring(7).trim());
        Session session = sessions.get(claims.optString("sid"));
        if (claims.has("ep") || session == null || session.ended) {
            throw new Reply(401, error("unknown or ended session"));
        }
        return session;
    }

    private String jwt(JSONObject claims) throws Exception {
        String head = b64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8))
                + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + b64(sign(head));
    }

    private JSONObject verify(String token) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
            throw new Reply(401, error("bad token signature"));
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (claims.optLong("exp") <= System.currentTimeMillis() / 1000) {
            throw new Reply(401, error("token expired"));
        }
        return claims;
    }

    private byte[] sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
    }

    /** base64url(12-byte IV || AES-GCM ciphertext+tag) under SHA-256("candlestick.sdk.endpoint")[0..16). */
    private String encrypt(String plain) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("candlestick.sdk.endpoint".getBytes(StandardCharsets.UTF_8)), 16);
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return b64(out);
    }

    // ---- helpers ----

    private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static JSONObject jsonBody(Received r, String... required) throws Exception {
        JSONObject body;
        try {
            body = new JSONObject(r.body);
        } catch (JSONException e) {
            throw new Reply(400, error("body is not a JSON object"));
        }
        for (String name : required) {
            if (body.optString(name, "").isEmpty()) {
                throw new Reply(400, error("missing " + name));
            }
        }
        return body;
    }

    private static String required(Map<String, String> params, String... names) throws Reply {
        for (String name : names) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Reply(400, error("missing query parameter " + name));
            }
        }
        return params.get(names[0]);
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
