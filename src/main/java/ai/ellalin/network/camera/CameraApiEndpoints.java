/*
 * Builds the request descriptors for the camera backend as static factories, each returning an
 * immutable CameraApiRequest that CameraApiTransport.execute accepts. Public factories assemble a
 * path, a query map and an optional body. Most then go through the private get, postJson, putJson
 * and patchJson helpers, which choose the HTTP method, attach JSON headers and serialize the body
 * with one shared Gson. A few factories call the constructor directly to set Accept-only headers,
 * literal timeouts, a multipart body or a response size cap. Only withBearerToken adds an
 * Authorization header, by wrapping an already built request.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CameraApiEndpoints {
    public static final String ABOUT_LUMAQ_POLICIES_TYPE = "about_lumaq_policies";
    public static final String PERSONAL_INFO_GUIDE_POLICY_TYPE = "personal_info_protection_guide";
    /**
     * Caps the response at 64 * 1024 = 65536 bytes. Only logStsCredentials passes it; every other
     * factory keeps the request's default cap.
     */
    private static final int STS_MAX_RESPONSE_BYTES = 64 * 1024;
    /**
     * The three timeouts are copied once, when this class initializes, from the production
     * configuration. Requests built here never see values from any other configuration.
     */
    private static final int SETTINGS_TIMEOUT_MS = CameraApiConfiguration.production().getSettingsTimeoutMs();
    private static final int AUTH_TIMEOUT_MS = CameraApiConfiguration.production().getAuthTimeoutMs();
    private static final int MATCH_TIMEOUT_MS = CameraApiConfiguration.production().getMatchTimeoutMs();
    /**
     * One instance serializes every body passed to postJson, putJson and patchJson, at build time
     * rather than at send time.
     */
    private static final Gson GSON = new Gson();

    private CameraApiEndpoints() {
    }

    @NonNull
    public static CameraApiRequest aboutLumaQPolicies(@NonNull CameraApiRequestContext context) {
        // commonQuery returns a fresh map, so adding type here cannot leak into other requests.
        // personalInfoGuidePolicy uses the same path and differs only in this type value.
        Map<String, String> query = commonQuery(context);
        query.put("type", ABOUT_LUMAQ_POLICIES_TYPE);
        return get("/v1/settings/policies", query, false, true, SETTINGS_TIMEOUT_MS);
    }

    @NonNull
    private static Map<String, String> acceptJsonHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    @NonNull
    public static CameraApiRequest accountCancel(@NonNull String reason) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("reason", reason);
        return postJson("/v1/auth/account/cancel", body, true, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest appVersionCheck(@NonNull CameraApiRequestContext context) {
        // Builds its own query instead of using commonQuery. schemaVersion is fixed at "1" and
        // platform at Android whatever the context holds, and the channel goes under the key
        // "channel" rather than "channelId".
        Map<String, String> query = new LinkedHashMap<>();
        query.put("schemaVersion", "1");
        query.put("platform", CameraApiPlatform.ANDROID.getWireValue());
        query.put("appVersion", context.getAppVersion());
        query.put("buildNumber", context.getBuildNumber());
        // Collapses the context locale to one of two values. For example, "zh_CN" becomes "zh-CN",
        // whose language "zh" sends "zh-Hans"; "zh-Hant-TW" also sends "zh-Hans". "en_US",
        // "fr-FR", or any tag whose language is not zh sends "en".
        query.put(
                "locale",
                Locale.forLanguageTag(context.getLocale().replace('_', '-')).getLanguage().equals("zh")
                        ? "zh-Hans"
                        : "en"
        );
        query.put("channel", context.getChannelId());
        Map<String, String> headers = acceptJsonHeaders();
        // no-store is added on top of acceptJsonHeaders, so this request asks that nothing be
        // cached.
        headers.put("Cache-Control", "no-cache, no-store");
        // Uses a literal 15-second timeout instead of a configured one, and goes through the
        // 8-argument constructor so the request keeps Accept-only headers.
        return new CameraApiRequest("GET", "/v1/app/version-check", query, headers, null, 15_000, false, true);
    }

    @NonNull
    public static CameraApiRequest campaignResolve(@NonNull String route) {
        // Fixed schemaVersion "1" and Android platform; the route is passed through unchanged. The
        // 10-second literal timeout and Cache-Control no-cache bypass the get helper.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("schemaVersion", "1");
        query.put("platform", CameraApiPlatform.ANDROID.getWireValue());
        query.put("route", route);
        Map<String, String> headers = acceptJsonHeaders();
        headers.put("Cache-Control", "no-cache");
        return new CameraApiRequest("GET", "/v1/deeplinks/resolve", query, headers, null, 10_000, false, true);
    }

    @NonNull
    public static CameraApiRequest captcha(@NonNull String scene) {
        // A GET that is not marked idempotent, unlike the settings reads, and is not flagged
        // requiresAuth.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("scene", scene);
        return get("/v1/auth/captcha", query, false, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest clientAuthBootstrap(@NonNull CameraClientAuthBootstrapContext context) {
        return postJson("/v1/security/bootstrap", context, false, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    private static Map<String, String> commonQuery(@NonNull CameraApiRequestContext context) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("schemaVersion", String.valueOf(context.getSchemaVersion()));
        query.put("platform", context.getPlatform().getWireValue());
        query.put("appVersion", context.getAppVersion());
        query.put("buildNumber", context.getBuildNumber());
        query.put("locale", context.getLocale());
        query.put("channelId", context.getChannelId());
        return query;
    }

    @NonNull
    private static Map<String, String> emptyQuery() {
        return new LinkedHashMap<>();
    }

    @NonNull
    public static CameraApiRequest feedback(@NonNull CameraFeedbackSubmissionRequest submission) {
        String boundary = CameraFeedbackSubmissionRequest.newBoundary();
        return new CameraApiRequest(
            "POST",
            "/v1/feedback",
            emptyQuery(),
            multipartHeaders(boundary),
                null,
                submission.toMultipartBody(boundary),
                SETTINGS_TIMEOUT_MS,
                false,
                false
        );
    }

    @NonNull
    public static CameraApiRequest filters(@NonNull CameraApiRequestContext context) {
        return get("/v1/settings/filters", commonQuery(context), false, true, SETTINGS_TIMEOUT_MS);
    }

    @NonNull
    private static CameraApiRequest get(
            @NonNull String path,
            @NonNull Map<String, String> query,
            boolean requiresAuth,
            boolean idempotent,
            int timeoutMs
    ) {
        return new CameraApiRequest("GET", path, query, jsonHeaders(), null, timeoutMs, requiresAuth, idempotent);
    }

    @NonNull
    public static CameraApiRequest healthCheck() {
        return get("/health/check", emptyQuery(), false, false, SETTINGS_TIMEOUT_MS);
    }

    @NonNull
    private static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @NonNull
    public static CameraApiRequest logStsCredentials() {
        return new CameraApiRequest(
                "POST",
                "/v1/logs/sts-credentials",
                emptyQuery(),
                acceptJsonHeaders(),
                null,
                null,
                AUTH_TIMEOUT_MS,
                false,
                false,
                STS_MAX_RESPONSE_BYTES
        );
    }

    @NonNull
    public static CameraApiRequest login(@NonNull CameraLoginRequest loginRequest) {
        return postJson("/v1/auth/login", loginRequest, false, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest logout() {
        return postJson("/v1/auth/logout", new Object(), true, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    private static Map<String, String> multipartHeaders(@NonNull String boundary) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        return headers;
    }

    @NonNull
    public static CameraApiRequest selroDex(@NonNull String locale) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("schemaVersion", "1");
        query.put("locale", locale);
        return new CameraApiRequest(
                "GET",
                "/v1/settings/operation-position",
                query,
                acceptJsonHeaders(),
                null,
                SETTINGS_TIMEOUT_MS,
                false,
                true
        );
    }

    @NonNull
    private static CameraApiRequest patchJson(
            @NonNull String path,
            @NonNull Object body,
            boolean requiresAuth,
            boolean idempotent,
            int timeoutMs
    ) {
        return new CameraApiRequest("PATCH", path, emptyQuery(), jsonHeaders(), GSON.toJson(body), timeoutMs, requiresAuth, idempotent);
    }

    @NonNull
    public static CameraApiRequest personalInfoGuidePolicy(@NonNull CameraApiRequestContext context) {
        Map<String, String> query = commonQuery(context);
        query.put("type", PERSONAL_INFO_GUIDE_POLICY_TYPE);
        return get("/v1/settings/policies", query, false, true, SETTINGS_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest playMaterials() {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("platform", CameraApiPlatform.ANDROID.getWireValue());
        query.put("schemaVersion", "2");
        query.put("thumbnailWidth", "200");
        return get("/v1/settings/play-materials", query, false, true, SETTINGS_TIMEOUT_MS);
    }

    @NonNull
    private static CameraApiRequest postJson(
            @NonNull String path,
            @NonNull Object body,
            boolean requiresAuth,
            boolean idempotent,
            int timeoutMs
    ) {
        return new CameraApiRequest("POST", path, emptyQuery(), jsonHeaders(), GSON.toJson(body), timeoutMs, requiresAuth, idempotent);
    }

    @NonNull
    public static CameraApiRequest profileNickname(@NonNull String nickname) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("nickname", nickname);
        return patchJson("/v1/auth/profile/nickname", body, true, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest protocolPolicyTree(@NonNull CameraApiRequestContext context) {
        return get("/v1/settings/protocol-policy-tree", commonQuery(context), false, true, SETTINGS_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest pushDeviceRegistration(@NonNull CameraPushDeviceRegistrationRequest request) {
        return putJson("/v1/push/device", request, false, true, AUTH_TIMEOUT_MS);
    }

    @NonNull
    private static CameraApiRequest putJson(
            @NonNull String path,
            @NonNull Object body,
            boolean requiresAuth,
            boolean idempotent,
            int timeoutMs
    ) {
        return new CameraApiRequest("PUT", path, emptyQuery(), jsonHeaders(), GSON.toJson(body), timeoutMs, requiresAuth, idempotent);
    }

    @NonNull
    public static CameraApiRequest relightFeatureSettings(@NonNull CameraApiRequestContext context) {
        return get("/v1/settings/features/relight", commonQuery(context), false, true, SETTINGS_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest relightModel(
            @NonNull String appVersion,
            @NonNull String buildNumber,
            @NonNull String deviceModel,
            @NonNull String chipset,
            long currentModelVersionCode
    ) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("schemaVersion", "1");
        query.put("platform", CameraApiPlatform.ANDROID.getWireValue());
        query.put("appVersion", appVersion);
        query.put("buildNumber", buildNumber);
        query.put("deviceModel", deviceModel);
        query.put("chipset", chipset);
        query.put("currentModelVersionCode", String.valueOf(currentModelVersionCode));
        return get("/v1/settings/models/relight", query, false, true, SETTINGS_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest session() {
        return get("/v1/auth/session", emptyQuery(), true, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest similarImage(@NonNull SimilarImageMatchRequest request) {
        return postJson("/image/match/similar", request, false, false, MATCH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest smsCode(@NonNull CameraSmsCodeRequest smsCodeRequest) {
        return postJson("/v1/auth/sms-code", smsCodeRequest, false, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest styleMatchV1(@NonNull StyleFeatureMatchRequest request) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("oss_path", request.ossPath);
        Integer confidenceHistoryId = request.confidenceHistoryId;
        if (confidenceHistoryId != null) {
            query.put("confidence_history_id", String.valueOf(confidenceHistoryId));
        }
        return new CameraApiRequest(
                "POST",
                "/style-feature/match",
                query,
                jsonHeaders(),
                null,
                MATCH_TIMEOUT_MS,
                false,
                false
        );
    }

    @NonNull
    public static CameraApiRequest styleMatchV2(@NonNull StyleFeatureMatchRequest request) {
        return postJson("/style-feature/matchV2", request, false, false, MATCH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest styleMatchV3(@NonNull StyleFeatureMatchRequest request) {
        return postJson("/style-feature/matchV3", request, false, false, MATCH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest tokenCheck() {
        return postJson("/v1/auth/token/check", new Object(), true, false, AUTH_TIMEOUT_MS);
    }

    @NonNull
    public static CameraApiRequest withBearerToken(@NonNull CameraApiRequest request, @NonNull String token) {
        Map<String, String> headers = new LinkedHashMap<>(request.getHeaders());
        headers.put("Authorization", "Bearer " + token);
        return new CameraApiRequest(
                request.getMethod(),
                request.getPath(),
                request.getQuery(),
                headers,
                request.getBodyJson(),
                request.getBodyBytes(),
                request.getTimeoutMs(),
                request.requiresAuth(),
                request.isIdempotent(),
                request.getMaxResponseBytes()
        );
    }
}
