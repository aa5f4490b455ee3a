// Stand-in for the app's own backend, the service that ai.ellalin.network.camera calls under
// "<base>/api": a small HTTP server (JDK only, JSON through Gson) answering each endpoint that the
// client calls from what BackendStore holds. It issues the client credential at
// /v1/security/bootstrap and checks every other request's X-Camera-* signature as
// CameraClientAuthSigner computes it. Answers use the client's envelope
// {"code":"SUCCESS","message":...,"data":...}; failures answer an HTTP status with {code, message}
// as CameraApiErrorMapper reads them. Sign-in is a plain stand-in: any well-formed number and code
// gets a session. Run: java -cp <classes>:<gson.jar> backend.BackendServer [port] (default 8080);
// in a test: BackendServer.start(0), baseUrl(), store(), BackendServer.stop().
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {
    static final String BASE_PATH = "/api";
    private static final String SIGNATURE_METHOD = "HmacSHA256";
    private static final long CREDENTIAL_LIFETIME_MS = 60 * 60 * 1000L;
    private static final long SIGNATURE_WINDOW_MS = 5 * 60 * 1000L;
    private static final long SESSION_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000;
    private static final int TTL_SECONDS = 600;
    private static BackendServer running;

    private final HttpServer server;
    private final BackendStore store = new BackendStore();
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextFeedbackId = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(BASE_PATH + "/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening at " + server.baseUrl());
    }

    /** Starts the server on port (0 picks a free one), replacing one already running. */
    public static synchronized BackendServer start(int port) throws IOException {
        stop();
        running = new BackendServer(port);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static synchronized BackendServer current() {
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL a client on this machine uses, e.g. for CameraApiConfiguration.fromJson. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + BASE_PATH;
    }

    public BackendStore store() {
        return store;
    }

    private static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static Failure invalid(String message) {
        return new Failure(400, "INVALID_PARAMETER", message);
    }

    private static Failure unauthorized() {
        return new Failure(401, "AUTH_UNAUTHORIZED", "Please sign in again");
    }

    /** One request: its path below /api, decoded query, headers and body. */
    private static final class Call {
        final String method;
        final String path;
        final String rawPath;
        final Map<String, String> query = new LinkedHashMap<>();
        final HttpExchange exchange;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            rawPath = exchange.getRequestURI().getRawPath();
            path = decode(rawPath.substring(BASE_PATH.length()));
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null && !rawQuery.isEmpty()) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            try (InputStream input = exchange.getRequestBody()) {
                body = input.readAllBytes();
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            String value = query.get(name);
            if (value == null || value.trim().isEmpty()) throw invalid(name + " is required");
            return value.trim();
        }

        JsonObject json() {
            try {
                JsonElement root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (root.isJsonObject()) return root.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // Falls through to the malformed-body answer.
            }
            throw invalid("Request body must be a JSON object");
        }

        String bearer() {
            String value = header("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : null;
        }

        String httpsBase() {
            return "https://" + header("Host") + BASE_PATH;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Call call = new Call(exchange);
            Object answer;
            synchronized (store) {
                answer = route(call);
            }
            if (answer instanceof BackendStore.StoredImage) {
                type = ((BackendStore.StoredImage) answer).mimeType;
                out = ((BackendStore.StoredImage) answer).data;
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure failure) {
            status = failure.status;
            JsonObject error = new JsonObject();
            error.addProperty("code", failure.code);
            error.addProperty("message", failure.getMessage());
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = ("{\"code\":\"INTERNAL_ERROR\",\"message\":\"" + e.getClass().getSimpleName() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private Object route(Call call) {
        String p = call.path;
        if (p.equals("/health/check")) {
            expect(call, "GET");
            JsonObject health = new JsonObject();
            health.addProperty("application", "camera-backend-stand-in");
            health.addProperty("status", "UP");
            health.addProperty("timestamp", Instant.now().toString());
            return health;
        }
        if (p.equals("/v1/security/bootstrap")) {
            expect(call, "POST");
            return ok(bootstrap(call.json()));
        }
        if (p.startsWith("/v1/feedback/images/")) {
            // Images sent with feedback, as listed in the submission's imageUrls.
            expect(call, "GET");
            BackendStore.StoredImage image = store.feedbackImages.get(p.substring("/v1/feedback/images/".length()));
            if (image == null) throw new Failure(404, "NOT_FOUND", "Image not found");
            return image;
        }
        String method;
        switch (p) {
            case "/v1/settings/policies": case "/v1/settings/protocol-policy-tree": case "/v1/settings/filters":
            case "/v1/settings/play-materials": case "/v1/settings/features/relight": case "/v1/settings/models/relight":
            case "/v1/settings/operation-position": case "/v1/auth/captcha": case "/v1/auth/session":
            case "/v1/app/version-check": case "/v1/deeplinks/resolve":
                method = "GET";
                break;
            case "/v1/auth/sms-code": case "/v1/auth/login": case "/v1/auth/logout": case "/v1/auth/account/cancel":
            case "/v1/auth/token/check": case "/v1/feedback": case "/v1/logs/sts-credentials":
                method = "POST";
                break;
            case "/v1/auth/profile/nickname":
                method = "PATCH";
                break;
            case "/v1/push/device":
                method = "PUT";
                break;
            default:
                throw new Failure(404, "NOT_FOUND", "No such endpoint: " + p);
        }
        expect(call, method);
        verifySignature(call);
        switch (p) {
            case "/v1/settings/policies": return ok(policies(call));
            case "/v1/settings/protocol-policy-tree": return ok(protocolPolicyTree(call));
            case "/v1/settings/filters": return ok(filters(call));
            case "/v1/settings/play-materials": return ok(playMaterials(call));
            case "/v1/settings/features/relight": return ok(relightFeature(call));
            case "/v1/settings/models/relight": return ok(relightModel(call));
            case "/v1/settings/operation-position": return ok(operationPosition(call));
            case "/v1/auth/captcha": return ok(captcha(call));
            case "/v1/auth/sms-code": return ok(smsCode(call.json()));
            case "/v1/auth/login": return ok(login(call.json()));
            case "/v1/auth/session": return ok(session(call));
            case "/v1/auth/logout": store.sessions.remove(sessionToken(call)); return ok(null);
            case "/v1/auth/account/cancel": return ok(cancel(call));
            case "/v1/auth/token/check": sessionToken(call); return ok(null);
            case "/v1/auth/profile/nickname": return ok(nickname(call));
            case "/v1/feedback": return ok(feedback(call));
            case "/v1/push/device": return ok(pushDevice(call));
            case "/v1/app/version-check": return ok(versionCheck(call));
            case "/v1/logs/sts-credentials": return ok(logStsCredentials());
            default: return ok(campaign(call));
        }
    }

    private static void expect(Call call, String method) {
        if (!call.method.equals(method)) {
            throw new Failure(405, "METHOD_NOT_ALLOWED", call.method + " is not allowed here");
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", "SUCCESS");
        envelope.addProperty("message", "success");
        if (data != null) envelope.add("data", data);
        return envelope;
    }

    // --- client credential and signature ---

    private JsonObject bootstrap(JsonObject body) {
        String platform = string(body, "platform", true);
        if (!platform.equals("android") && !platform.equals("ios")) throw invalid("platform is invalid");
        String deviceId = string(body, "deviceId", true);
        string(body, "appVersion", true);
        string(body, "buildNumber", true);
        long now = System.currentTimeMillis();
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        JsonObject held = new JsonObject();
        held.addProperty("keyId", "ck_" + UUID.randomUUID().toString().replace("-", ""));
        held.addProperty("secret", Base64.getEncoder().encodeToString(secret));
        held.addProperty("deviceId", deviceId);
        held.addProperty("expiresAt", now + CREDENTIAL_LIFETIME_MS);
        store.credentials.put(held.get("keyId").getAsString(), held);
        JsonObject data = new JsonObject();
        data.addProperty("required", true);
        data.add("keyId", held.get("keyId"));
        data.add("secret", held.get("secret"));
        data.addProperty("algorithm", SIGNATURE_METHOD);
        data.addProperty("expiresIn", CREDENTIAL_LIFETIME_MS / 1000);
        data.add("expiresAt", held.get("expiresAt"));
        data.addProperty("serverTime", now);
        JsonArray signedHeaders = new JsonArray();
        for (String name : new String[]{"X-Camera-Key-Id", "X-Camera-Timestamp", "X-Camera-Nonce",
                "X-Camera-Signature-Method", "X-Camera-Signature"}) {
            signedHeaders.add(name);
        }
        data.add("signedHeaders", signedHeaders);
        return data;
    }

    /** Checks the X-Camera-* headers against "METHOD\npath?sortedQuery\nkeyId\ntimestamp\nnonce". */
    private void verifySignature(Call call) {
        String keyId = call.header("X-Camera-Key-Id");
        String timestamp = call.header("X-Camera-Timestamp");
        String nonce = call.header("X-Camera-Nonce");
        String method = call.header("X-Camera-Signature-Method");
        String signature = call.header("X-Camera-Signature");
        if (isBlank(keyId) || isBlank(timestamp) || isBlank(nonce) || isBlank(method) || isBlank(signature)) {
            throw new Failure(403, "AUTH_CLIENT_SIGNATURE_HEADERS_MISSING", "Signature headers missing");
        }
        long now = System.currentTimeMillis();
        JsonObject credential = store.credentials.get(keyId);
        if (credential == null || credential.get("expiresAt").getAsLong() <= now) {
            throw new Failure(403, "AUTH_CLIENT_CREDENTIAL_EXPIRED", "Client credential expired");
        }
        long time;
        try {
            time = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            throw new Failure(403, "AUTH_CLIENT_SIGNATURE_INVALID", "Signature timestamp is invalid");
        }
        nonces.values().removeIf(seen -> seen < now - SIGNATURE_WINDOW_MS);
        StringBuilder canonical = new StringBuilder(call.rawPath);
        if (!call.query.isEmpty()) {
            String separator = "?";
            for (Map.Entry<String, String> entry : new TreeMap<>(call.query).entrySet()) {
                canonical.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = "&";
            }
        }
        String payload = call.method + "\n" + canonical + "\n" + keyId + "\n" + timestamp + "\n" + nonce;
        if (!SIGNATURE_METHOD.equals(method) || Math.abs(now - time) > SIGNATURE_WINDOW_MS
                || nonces.containsKey(nonce)
                || !MessageDigest.isEqual(hmac(credential.get("secret").getAsString(), payload),
                        signature.getBytes(StandardCharsets.UTF_8))) {
            throw new Failure(403, "AUTH_CLIENT_SIGNATURE_INVALID", "Client signature invalid");
        }
        nonces.put(nonce, now);
    }

    private static byte[] hmac(String secret, String payload) {
        try {
            Mac mac = Mac.getInstance(SIGNATURE_METHOD);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), SIGNATURE_METHOD));
            return Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client's query encoding: form encoding with "%20" for spaces and a literal "~". */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw invalid("Malformed URL encoding");
        }
    }

    // --- settings ---

    /** The query every settings request built from a CameraApiRequestContext carries. */
    private static int commonQuery(Call call) {
        int schemaVersion = integer(call.param("schemaVersion"), "schemaVersion");
        String platform = call.param("platform");
        if (!platform.equals("android") && !platform.equals("ios")) throw invalid("platform is invalid");
        call.param("appVersion");
        call.param("buildNumber");
        call.param("locale");
        call.param("channelId");
        return schemaVersion;
    }

    private static JsonObject header(int schemaVersion, JsonElement content) {
        JsonObject data = new JsonObject();
        data.addProperty("schemaVersion", schemaVersion);
        data.addProperty("configVersion", Integer.toHexString(content.toString().hashCode()));
        data.addProperty("ttlSeconds", TTL_SECONDS);
        return data;
    }

    private JsonArray policiesOfType(Call call, String type) {
        JsonArray result = new JsonArray();
        for (JsonObject held : store.policies) {
            if (type != null && !type.equals(string(held, "type", false))) continue;
            JsonObject policy = held.deepCopy();
            if (!policy.has("url")) {
                policy.addProperty("url", call.httpsBase() + "/legal/" + string(held, "id", false) + ".html");
            }
            result.add(policy);
        }
        return result;
    }

    private JsonObject policies(Call call) {
        int schemaVersion = commonQuery(call);
        String type = call.param("type");
        JsonArray policies = policiesOfType(call, type);
        JsonObject data = header(schemaVersion, policies);
        data.addProperty("type", type);
        if (type.equals("personal_info_protection_guide")) {
            if (policies.size() == 0) throw new Failure(404, "NOT_FOUND", "No policy of type " + type);
            data.add("policy", policies.get(0));
        } else if (type.equals("about_lumaq_policies")) {
            data.add("policies", policies);
        } else {
            throw invalid("type is invalid");
        }
        return data;
    }

    /** One node per held policy, typed by its policy type. */
    private JsonObject protocolPolicyTree(Call call) {
        JsonArray nodes = new JsonArray();
        for (JsonElement element : policiesOfType(call, null)) {
            JsonObject policy = element.getAsJsonObject();
            JsonObject node = new JsonObject();
            node.add("id", policy.get("id"));
            node.add("title", policy.get("title"));
            node.add("type", policy.get("type"));
            node.add("url", policy.get("url"));
            node.add("children", new JsonArray());
            nodes.add(node);
        }
        JsonObject data = header(commonQuery(call), nodes);
        data.add("nodes", nodes);
        return data;
    }

    private JsonObject filters(Call call) {
        JsonObject data = header(commonQuery(call), store.filters);
        data.add("filtersVersion", data.get("configVersion"));
        data.add("filters", store.filters.deepCopy());
        return data;
    }

    private JsonObject playMaterials(Call call) {
        call.param("platform");
        JsonObject data = header(integer(call.param("schemaVersion"), "schemaVersion"), store.plays);
        data.add("plays", store.plays.deepCopy());
        return data;
    }

    private JsonObject relightFeature(Call call) {
        JsonObject data = header(commonQuery(call), JsonParser.parseString(String.valueOf(store.relightEnabled)));
        data.addProperty("featureKey", "relight");
        data.addProperty("enabled", store.relightEnabled);
        return data;
    }

    /** download when a model newer than currentModelVersionCode is published for the chipset. */
    private JsonObject relightModel(Call call) {
        call.param("schemaVersion");
        call.param("platform");
        call.param("appVersion");
        call.param("buildNumber");
        call.param("deviceModel");
        String chipset = call.param("chipset").toUpperCase(Locale.US);
        long current;
        try {
            current = Long.parseLong(call.param("currentModelVersionCode"));
        } catch (NumberFormatException e) {
            throw invalid("currentModelVersionCode is invalid");
        }
        JsonObject model = store.relightModels.get(chipset);
        JsonObject data = new JsonObject();
        data.addProperty("supported", model != null || store.relightModels.isEmpty());
        if (model == null) {
            data.addProperty("action", "no_change");
            data.addProperty("reason", store.relightModels.isEmpty() ? "no_published_model" : "device_unsupported");
        } else {
            boolean newer = model.get("versionCode").getAsLong() > current;
            data.addProperty("action", newer ? "download" : "no_change");
            data.addProperty("reason", newer ? "matched" : "up_to_date");
            data.add("model", model.deepCopy());
        }
        data.addProperty("ttlSeconds", 1800);
        return data;
    }

    private JsonObject operationPosition(Call call) {
        call.param("locale");
        JsonObject position = store.operationPosition;
        JsonObject data = new JsonObject();
        data.addProperty("available", position != null);
        data.addProperty("schemaVersion", integer(call.param("schemaVersion"), "schemaVersion"));
        data.addProperty("ttlSeconds", TTL_SECONDS);
        data.add("position", position == null ? JsonNull.INSTANCE : position.deepCopy());
        return data;
    }

    /** Compares the caller's version with the held release; older than minimumAppVersion must update. */
    private JsonObject versionCheck(Call call) {
        String platform = call.param("platform");
        String appVersion = call.param("appVersion");
        String buildNumber = call.param("buildNumber");
        call.param("locale");
        String channel = call.param("channel");
        JsonObject release = store.release;
        JsonObject data = new JsonObject();
        data.addProperty("schemaVersion", 1);
        int order = release == null ? 0 : compareVersions(appVersion, string(release, "appVersion", true));
        if (release != null && order == 0 && release.has("buildNumber")) {
            order = compareVersions(buildNumber, string(release, "buildNumber", true));
        }
        if (release == null || order >= 0 || (release.has("enabled") && !release.get("enabled").getAsBoolean())) {
            data.addProperty("action", "none");
            data.addProperty("reason", release == null || order >= 0 ? "already_latest" : "update_disabled");
            return data;
        }
        boolean force = release.has("minimumAppVersion")
                && compareVersions(appVersion, string(release, "minimumAppVersion", true)) < 0;
        data.addProperty("action", force ? "force" : "optional");
        data.addProperty("reason", force ? "force_required" : "update_available");
        JsonObject latest = new JsonObject();
        for (String field : new String[]{"appVersion", "buildNumber", "title", "releaseNotes"}) {
            latest.addProperty(field, release.has(field) ? string(release, field, true) : "");
        }
        latest.addProperty("storeUrl", release.has("storeUrl") ? string(release, "storeUrl", true) : "");
        latest.addProperty("platform", platform);
        latest.addProperty("channel", channel);
        data.add("latest", latest);
        JsonObject policy = new JsonObject();
        policy.addProperty("remindLaterHours", release.has("remindLaterHours") ? release.get("remindLaterHours").getAsDouble() : 24);
        data.add("policy", policy);
        return data;
    }

    /** Dotted numeric versions, part by part; a missing part counts as 0. */
    private static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int order = Long.compare(i < a.length ? number(a[i]) : 0, i < b.length ? number(b[i]) : 0);
            if (order != 0) return order;
        }
        return 0;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part.replaceAll("[^0-9].*$", "").isEmpty() ? "0" : part.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            throw invalid("Version is invalid: " + part);
        }
    }

    private JsonObject campaign(Call call) {
        call.param("platform");
        String route = call.param("route");
        if (!route.startsWith("/event/") || route.length() == "/event/".length()) throw invalid("route is invalid");
        JsonObject campaign = store.campaigns.get(route.substring("/event/".length()));
        if (campaign == null) throw new Failure(404, "NOT_FOUND", "Campaign not found");
        JsonObject data = campaign.deepCopy();
        if (!data.has("ttlSeconds")) data.addProperty("ttlSeconds", TTL_SECONDS);
        return data;
    }

    // --- sign-in (plain stand-in) ---

    private JsonObject captcha(Call call) {
        String scene = call.param("scene");
        JsonObject data = store.captchaSettings.deepCopy();
        data.addProperty("captchaId", UUID.randomUUID().toString());
        data.addProperty("scene", scene);
        data.addProperty("expiresIn", 300);
        data.addProperty("expiresAt", Instant.now().plusSeconds(300).toString());
        return data;
    }

    /** 11 digits starting with 1, after dropping spaces, dashes and a +86/86 prefix, as the app checks. */
    private static String mobile(JsonObject body) {
        String digits = string(body, "mobile", true).replace(" ", "").replace("-", "");
        if (digits.startsWith("+86")) digits = digits.substring(3);
        else if (digits.length() == 13 && digits.startsWith("86")) digits = digits.substring(2);
        if (!digits.matches("1[0-9]{10}")) throw invalid("Mobile number is invalid");
        return digits;
    }

    private JsonObject smsCode(JsonObject body) {
        String mobile = mobile(body);
        String scene = string(body, "scene", true);
        String requestId = UUID.randomUUID().toString();
        JsonObject data = new JsonObject();
        data.addProperty("requestId", requestId);
        data.addProperty("mobile", mobile.substring(0, 3) + "****" + mobile.substring(7));
        data.addProperty("mobileRegion", region(body));
        data.addProperty("scene", scene);
        data.addProperty("expiresIn", 300);
        data.addProperty("expiresAt", Instant.now().plusSeconds(300).toString());
        JsonObject held = new JsonObject();
        held.addProperty("mobile", mobile);
        held.addProperty("scene", scene);
        held.add("locale", body.get("locale"));
        store.smsRequests.put(requestId, held);
        return data;
    }

    private static String region(JsonObject body) {
        String countryCode = body.has("countryCode") ? string(body, "countryCode", false) : "+86";
        return countryCode.equals("+86") || countryCode.equals("86") ? "CN" : countryCode;
    }

    private JsonObject login(JsonObject body) {
        String deviceId = string(body, "deviceId", true);
        String loginType = string(body, "loginType", true);
        String mobile = null;
        if (loginType.equals("sms_code")) {
            mobile = mobile(body);
            if (!string(body, "smsCode", true).matches("[0-9]{4}")) throw invalid("SMS code must be four digits");
        } else if (loginType.equals("one_click")) {
            string(body, "token", true);
        } else {
            throw invalid("loginType is invalid");
        }
        JsonObject account = null;
        for (JsonObject candidate : store.accounts.values()) {
            if (mobile != null ? mobile.equals(string(candidate, "mobile", false))
                    : deviceId.equals(string(candidate, "deviceId", false))) {
                account = candidate;
            }
        }
        if (account == null) {
            account = new JsonObject();
            account.addProperty("accountId", String.valueOf(100000 + store.accounts.size() + store.cancellations.size()));
            account.addProperty("accountUid", UUID.randomUUID().toString().replace("-", ""));
            if (mobile != null) account.addProperty("mobile", mobile);
            account.addProperty("mobileRegion", region(body));
            account.addProperty("region", region(body));
            account.addProperty("nickname", mobile != null ? "用户" + mobile.substring(7) : "用户");
            account.addProperty("deviceId", deviceId);
            JsonObject entitlements = new JsonObject();
            entitlements.addProperty("proAvailable", false);
            account.add("entitlements", entitlements);
            store.accounts.put(string(account, "accountUid", false), account);
        }
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + SESSION_LIFETIME_MS;
        JsonObject session = new JsonObject();
        session.add("accountUid", account.get("accountUid"));
        session.addProperty("deviceId", deviceId);
        session.addProperty("expiresAt", expiresAt);
        store.sessions.put(token, session);
        JsonObject data = account.deepCopy();
        data.addProperty("accessToken", token);
        data.addProperty("tokenType", "Bearer");
        data.addProperty("expiresIn", SESSION_LIFETIME_MS / 1000);
        data.addProperty("expiresAt", Instant.ofEpochMilli(expiresAt).toString());
        data.addProperty("deviceId", deviceId);
        return data;
    }

    /** The bearer token of a live session, or 401 AUTH_UNAUTHORIZED. */
    private String sessionToken(Call call) {
        String token = call.bearer();
        JsonObject session = token == null ? null : store.sessions.get(token);
        if (session == null || session.get("expiresAt").getAsLong() <= System.currentTimeMillis()
                || !store.accounts.containsKey(string(session, "accountUid", false))) {
            throw unauthorized();
        }
        return token;
    }

    private JsonObject account(Call call) {
        return store.accounts.get(string(store.sessions.get(sessionToken(call)), "accountUid", false));
    }

    private JsonObject session(Call call) {
        if (call.bearer() == null) throw unauthorized();
        JsonObject data = new JsonObject();
        try {
            JsonObject account = account(call);
            for (String field : new String[]{"accountId", "accountUid", "mobile", "region", "nickname", "entitlements"}) {
                if (account.has(field)) data.add(field, account.get(field).deepCopy());
            }
            data.add("deviceId", store.sessions.get(call.bearer()).get("deviceId"));
            data.addProperty("valid", true);
        } catch (Failure expired) {
            data.addProperty("valid", false);
        }
        return data;
    }

    private JsonObject cancel(Call call) {
        JsonObject account = account(call);
        String uid = string(account, "accountUid", false);
        JsonObject cancellation = new JsonObject();
        cancellation.addProperty("accountUid", uid);
        cancellation.addProperty("reason", string(call.json(), "reason", true));
        cancellation.addProperty("time", Instant.now().toString());
        store.cancellations.add(cancellation);
        store.accounts.remove(uid);
        store.sessions.values().removeIf(session -> uid.equals(string(session, "accountUid", false)));
        return null;
    }

    private JsonObject nickname(Call call) {
        JsonObject account = account(call);
        String nickname = string(call.json(), "nickname", true);
        if (nickname.codePointCount(0, nickname.length()) > 20) throw invalid("Nickname is too long");
        account.addProperty("nickname", nickname);
        JsonObject profile = account.deepCopy();
        profile.remove("entitlements");
        profile.remove("deviceId");
        return profile;
    }

    // --- feedback and push ---

    private JsonObject feedback(Call call) {
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw invalid("Feedback must be multipart/form-data");
        // Latin-1 keeps one char per byte, so image bytes survive the split unchanged.
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        Map<String, String> fields = new HashMap<>();
        int feedbackId = nextFeedbackId;
        JsonArray imageUrls = new JsonArray();
        String[] parts = body.split(java.util.regex.Pattern.quote(delimiter));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("--")) break;
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) throw invalid("Malformed multipart body");
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) throw invalid("Malformed multipart body");
            if (name.group(1).equals("images")) {
                java.util.regex.Matcher mime = java.util.regex.Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
                String mimeType = mime.find() ? mime.group(1).toLowerCase(Locale.ROOT) : "";
                if (!mimeType.equals("image/jpeg") && !mimeType.equals("image/png")) throw invalid("Unsupported image type");
                if (content.length() > 5 * 1024 * 1024) throw invalid("Image is too large");
                String key = feedbackId + "/" + imageUrls.size();
                store.feedbackImages.put(key, new BackendStore.StoredImage(mimeType, content.getBytes(StandardCharsets.ISO_8859_1)));
                imageUrls.add("http://" + call.header("Host") + BASE_PATH + "/v1/feedback/images/" + key);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim());
            }
        }
        JsonObject held = new JsonObject();
        for (String field : new String[]{"contactInfo", "description", "deviceId", "platform", "appVersion", "buildNumber", "locale"}) {
            String value = fields.get(field);
            if (value == null || value.isEmpty()) throw invalid(field + " is required");
            held.addProperty(field, value);
        }
        if (fields.containsKey("accountUid")) held.addProperty("accountUid", fields.get("accountUid"));
        if (held.get("contactInfo").getAsString().length() > 255) throw invalid("contactInfo is too long");
        if (held.get("description").getAsString().length() > 140) throw invalid("description is too long");
        if (imageUrls.size() > 9) throw invalid("Too many images");
        nextFeedbackId++;
        held.addProperty("feedbackId", feedbackId);
        held.addProperty("submitTime", Instant.now().toString());
        held.add("imageUrls", imageUrls);
        store.feedback.add(held);
        JsonObject data = new JsonObject();
        for (String field : new String[]{"feedbackId", "submitTime", "contactInfo", "imageUrls"}) {
            data.add(field, held.get(field).deepCopy());
        }
        return data;
    }

    private JsonObject pushDevice(Call call) {
        JsonObject body = call.json();
        String pushDeviceId = string(body, "pushDeviceId", true);
        if (pushDeviceId.length() > 191) throw invalid("pushDeviceId is invalid");
        String platform = string(body, "platform", true);
        if (!platform.equals("android") && !platform.equals("ios")) throw invalid("platform is invalid");
        JsonObject held = body.deepCopy();
        JsonObject account = null;
        if (call.bearer() != null) {
            try {
                account = account(call);
            } catch (Failure signedOut) {
                // An expired session registers the device unbound.
            }
        }
        if (account != null) held.add("accountUid", account.get("accountUid"));
        held.addProperty("updatedAt", Instant.now().toString());
        store.pushDevices.put(pushDeviceId, held);
        JsonObject data = new JsonObject();
        data.addProperty("accountBound", account != null);
        return data;
    }

    // --- log upload credentials ---

    /** Short-lived log upload credentials made here, as CameraLogStsCredentialsValidator checks them. The
     *  log producer stand-in sends nothing, so the endpoint named is never called. */
    private JsonObject logStsCredentials() {
        long now = System.currentTimeMillis();
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        JsonObject data = new JsonObject();
        data.addProperty("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""));
        data.addProperty("accessKeySecret", Base64.getEncoder().encodeToString(secret));
        data.addProperty("securityToken", UUID.randomUUID().toString());
        data.addProperty("expiration", Instant.ofEpochMilli(now + CREDENTIAL_LIFETIME_MS).toString());
        data.addProperty("expiresAt", now + CREDENTIAL_LIFETIME_MS);
        data.addProperty("expiresIn", CREDENTIAL_LIFETIME_MS / 1000);
        data.addProperty("serverTime", now);
        data.addProperty("regionId", "cn-hangzhou");
        data.addProperty("logEndpoint", "https://cn-hangzhou.log.aliyuncs.com");
        data.addProperty("project", "lumaq-logs");
        data.addProperty("logstore", "mobile-logs");
        store.logCredentials.put(data.get("accessKeyId").getAsString(), data);
        return data;
    }

    // --- helpers ---

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int integer(String value, String name) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw invalid(name + " is invalid");
        }
    }

    /** A string member, trimmed; required ones must be present and non-blank. */
    private static String string(JsonObject source, String name, boolean required) {
        JsonElement value = source == null ? null : source.get(name);
        if (value == null || value.isJsonNull()) {
            if (required) throw invalid(name + " is required");
            return "";
        }
        if (!value.isJsonPrimitive()) throw invalid(name + " is invalid");
        String text = value.getAsString().trim();
        if (required && text.isEmpty()) throw invalid(name + " is required");
        return text;
    }
}
