/*
 * Runs camera API requests through a CameraApiTransport, turns each raw response into a typed
 * result, and wraps every call in a trace span. Each public execute method picks a response
 * handler and passes it to executeObserved. executeObserved sends the request, runs the handler
 * and closes the span as a success, timeout, cancellation or failure. The handlers differ in how
 * strictly they read the JSON envelope of code, message and data, and in which HTTP statuses they
 * accept. Span attributes are derived from the request and response and clamped to the ranges
 * declared in the shared REQUEST_SPEC.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

import diagnostics.AbTestEvent;
import diagnostics.TraceAttributes;
import diagnostics.TraceSpan;
import diagnostics.Tracer;
import telemetry.CodeLocation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CameraApiClient {
    /**
     * Upper bound for request_bytes and response_bytes, 2^28 bytes (256 MiB); boundedBytes clamps
     * larger sizes to it so they stay inside the range declared in the span spec.
     */
    private static final int MAX_BODY_BYTES = 268435456;

    /**
     * These value sets must be declared above REQUEST_SPEC, because static fields initialize in
     * source order and createRequestSpec reads them.
     */
    private static final Set<String> METHODS = values("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD");
    private static final Set<String> FAILURE_STAGES = values("transport", "http", "business", "decoding", "none");
    private static final Set<String> ERROR_TYPES = values(
            "no_network", "timeout", "dns_failure", "tls_failure", "http_error", "business_error",
            "unauthorized", "login_conflict", "decoding_error", "transport_error", "cancelled",
            "invalid_url", "unknown_error");
    /**
     * Built once at class load and shared by every request span this client opens.
     */
    private static final AbTestEvent REQUEST_SPEC = createRequestSpec();

    private final CameraApiTransport transport;
    /**
     * Used by checkRaw and checkEnvelopeWithRawBody, which is why those two parsers are instance
     * methods while the others are static.
     */
    private final Gson gson = new Gson();

    public CameraApiClient(@NonNull CameraApiTransport transport) {
        this.transport = transport;
    }

    /**
     * Only checks that the envelope reports SUCCESS; any data is ignored and the handler's null
     * result is discarded.
     */
    public void executeEmptyEnvelope(@NonNull CameraApiRequest request) throws CameraApiException {
        executeObserved(request, CameraApiClient::parseEmptyEnvelope);
    }

    @NonNull
    public <T> T executeEnvelope(@NonNull CameraApiRequest request, @NonNull Class<T> type)
            throws CameraApiException {
        // Goes through the raw-body path and drops the body string, so the same 200-only status
        // check and data validation apply.
        return executeEnvelopeWithRawBody(request, type).getData();
    }

    @NonNull
    public String executeEnvelopeDataJson(@NonNull CameraApiRequest request) throws CameraApiException {
        return executeObserved(request, CameraApiClient::parseEnvelopeDataJson);
    }

    @NonNull
    public <T> CameraApiEnvelopeResult<T> executeEnvelopeWithRawBody(
            @NonNull CameraApiRequest request,
            @NonNull Class<T> type
    ) throws CameraApiException {
        // The handler returns a raw CameraApiEnvelopeResult, so this cast restores the type
        // parameter; Gson already decoded the data as the given type.
        return (CameraApiEnvelopeResult<T>) executeObserved(request,
                response -> parseEnvelopeWithRawBody(type, response));
    }

    /** The protocol-policy tree for the default Android identity, as the raw UTF-8 response body. */
    @NonNull
    public byte[] getDeviceProtocolPolicy() throws CameraApiException {
        // Decoding into ProtocolPolicyTreeResponse checks the envelope and that data converts, but
        // the returned bytes are the whole response body, envelope included, encoded as UTF-8.
        return executeEnvelopeWithRawBody(
                CameraApiEndpoints.protocolPolicyTree(CameraApiRequestContext.androidDefault()),
                ProtocolPolicyTreeResponse.class).getRawBody().getBytes(StandardCharsets.UTF_8);
    }

    @NonNull
    public <T> T executeRaw(@NonNull CameraApiRequest request, @NonNull Class<T> type)
            throws CameraApiException {
        // Accepts any 2xx status and decodes the whole body, with no envelope handling.
        return (T) executeObserved(request, response -> parseRaw(type, response));
    }

    @NonNull
    public String executeStrictEnvelopeDataJson(@NonNull CameraApiRequest request)
            throws CameraApiException {
        // Like executeEnvelopeDataJson, but rejects envelopes whose code or message is not a JSON
        // string or whose data is not an object.
        return executeObserved(request, CameraApiClient::parseStrictEnvelopeDataJson);
    }

    @NonNull
    private <T> T executeObserved(
            @NonNull CameraApiRequest request,
            @NonNull ResponseHandler<T> responseHandler
    ) throws CameraApiException {
        // Initial attributes are handed over as a lambda; the same REQUEST_SPEC constrains every
        // attribute written when the span ends.
        TraceSpan span = Tracer.start(REQUEST_SPEC, () -> initialAttributes(request));
        CameraApiRawResponse response;
        try {
            // Any exception from the transport, checked or not, is mapped to a CameraApiException,
            // and the span is closed with no response before the error is rethrown.
            response = transport.execute(request);
        } catch (Exception e) {
            CameraApiException error = CameraApiErrorMapper.fromThrowable(e);
            finishFailure(span, request, error, null);
            throw error;
        }
        try {
            // The span succeeds only after the handler returns, so a status or decoding failure
            // raised as CameraApiException is reported through finishFailure with the response
            // attached.
            T result = responseHandler.handle(response);
            span.succeed(() -> terminalAttributes(request, response, null));
            return result;
        } catch (CameraApiException e) {
            finishFailure(span, request, e, response);
            throw e;
        }
    }

    /**
     * Returns null only to fit ResponseHandler; executeEmptyEnvelope ignores the value.
     */
    static Object parseEmptyEnvelope(CameraApiRawResponse response) throws CameraApiException {
        checkEmptyEnvelope(response);
        return null;
    }

    static String parseEnvelopeDataJson(CameraApiRawResponse response) throws CameraApiException {
        return checkEnvelopeDataJson(response);
    }

    /**
     * Instance method because the check uses this client's Gson.
     */
    CameraApiEnvelopeResult parseEnvelopeWithRawBody(
            Class type,
            CameraApiRawResponse response
    ) throws CameraApiException {
        return checkEnvelopeWithRawBody(type, response);
    }

    Object parseRaw(Class type, CameraApiRawResponse response) throws CameraApiException {
        return checkRaw(type, response);
    }

    static String parseStrictEnvelopeDataJson(CameraApiRawResponse response)
            throws CameraApiException {
        return checkStrictEnvelopeDataJson(response);
    }

    @NonNull
    private static AbTestEvent createRequestSpec() {
        // Each attribute is declared with its allowed range, so the helpers below clamp values to
        // fit; text(64) matches the truncation in endpointId.
        CodeLocation builder = new CodeLocation("network.camera_api", "request");
        builder.putAttribute("endpoint_id", TraceAttributes.text(64));
        builder.putAttribute("method", TraceAttributes.oneOf(METHODS));
        builder.putAttribute("http_status", TraceAttributes.range(0L, 599L));
        builder.putAttribute("request_bytes", TraceAttributes.range(0L, MAX_BODY_BYTES));
        builder.putAttribute("response_bytes", TraceAttributes.range(0L, MAX_BODY_BYTES));
        builder.putAttribute("requires_auth", TraceAttributes.flag());
        builder.putAttribute("idempotent", TraceAttributes.flag());
        builder.putAttribute("failure_stage", TraceAttributes.oneOf(FAILURE_STAGES));
        builder.putAttribute("error_type", TraceAttributes.oneOf(ERROR_TYPES));
        // Registers every ERROR_TYPES entry as an error code of the span.
        for (String type : ERROR_TYPES) {
            builder.addErrorCode(type);
        }
        return new AbTestEvent(builder);
    }

    @NonNull
    public static Map<String, Object> initialAttributes(@NonNull CameraApiRequest request) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("endpoint_id", endpointId(request.getPath()));
        attrs.put("method", request.getMethod().toUpperCase(Locale.ROOT));
        attrs.put("request_bytes", requestBytes(request));
        attrs.put("requires_auth", request.requiresAuth());
        attrs.put("idempotent", request.isIdempotent());
        return attrs;
    }

    @NonNull
    static Map<String, Object> terminalAttributes(
            @NonNull CameraApiRequest request,
            CameraApiRawResponse response,
            CameraApiException error
    ) {
        Map<String, Object> attrs = initialAttributes(request);
        // Status comes from the response when there is one, else from the error, else 0, and is
        // then clamped to 0..599, so a status of 700 records 599.
        attrs.put("http_status", boundedHttpStatus(
                response != null ? response.getStatusCode() : error != null ? error.getHttpStatusCode() : 0));
        // Measured as UTF-8 bytes of the body string, not its char count; 0 when the transport
        // failed and there is no response.
        attrs.put("response_bytes", response != null
                ? boundedBytes(response.getBody().getBytes(StandardCharsets.UTF_8).length)
                : 0);
        attrs.put("failure_stage", error == null ? "none" : failureStage(error, response));
        // error_type is written only for failures, so successful spans carry failure_stage none
        // and no error_type.
        if (error != null) {
            attrs.put("error_type", errorCode(error));
        }
        return attrs;
    }

    /**
     * Timeouts end the span through end with a timeout status, cancellations through cancel, and
     * every other error through fail with its error code.
     */
    private static void finishFailure(
            @NonNull TraceSpan span,
            @NonNull CameraApiRequest request,
            @NonNull CameraApiException error,
            CameraApiRawResponse response
    ) {
        if (error.getType() == CameraApiErrorType.TIMEOUT) {
            String code = errorCode(error);
            // Codes the span does not declare are reported as "unexpected_error".
            try {
                if (!span.spec.errorTypes.contains(code)) {
                    code = "unexpected_error";
                }
            } catch (Throwable t) {
                code = "unexpected_error";
            }
            span.end(
                    "timeout",
                    code,
                    () -> terminalAttributes(request, response, error));
            return;
        }
        if (error.getType() == CameraApiErrorType.CANCELLED) {
            span.cancel(() -> terminalAttributes(request, response, error));
            return;
        }
        span.fail(
                errorCode(error),
                () -> terminalAttributes(request, response, error));
    }

    private static int requestBytes(@NonNull CameraApiRequest request) {
        // Raw body bytes take precedence over the JSON body; with neither present, the size is 0.
        byte[] bytes = request.getBodyBytes();
        if (bytes != null) {
            return boundedBytes(bytes.length);
        }
        String json = request.getBodyJson();
        return json == null
                ? 0
                : boundedBytes(json.getBytes(StandardCharsets.UTF_8).length);
    }

    @NonNull
    private static String failureStage(
            @NonNull CameraApiException error,
            CameraApiRawResponse response
    ) {
        // Business, unauthorized and login-conflict errors count as business only with a 200
        // response, so UNAUTHORIZED on a 401 is http; HTTP_ERROR is http and every other type,
        // such as TIMEOUT or CANCELLED, is transport.
        if (error.getType() == CameraApiErrorType.PARSE_ERROR) return "decoding";
        if (error.getType() == CameraApiErrorType.BUSINESS_ERROR
                || error.getType() == CameraApiErrorType.UNAUTHORIZED
                || error.getType() == CameraApiErrorType.LOGIN_CONFLICT) {
            return response != null && response.getStatusCode() == 200 ? "business" : "http";
        }
        return error.getType() == CameraApiErrorType.HTTP_ERROR ? "http" : "transport";
    }

    @NonNull
    private static String errorCode(@NonNull CameraApiException error) {
        // PARSE_ERROR and UNKNOWN are renamed to match ERROR_TYPES; other types use their
        // lowercase enum name, e.g. LOGIN_CONFLICT becomes login_conflict.
        switch (error.getType()) {
            case PARSE_ERROR:
                return "decoding_error";
            case UNKNOWN:
                return "unknown_error";
            default:
                return error.getType().name().toLowerCase(Locale.ROOT);
        }
    }

    @NonNull
    private static String endpointId(@NonNull String path) {
        // Example: /v1/Camera/Settings?x=1 is lowercased, each run of other characters becomes one
        // underscore (_v1_camera_settings_x_1), and the outer underscores are stripped to give
        // v1_camera_settings_x_1.
        String id = path.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
        // Cut to the 64 characters allowed for endpoint_id; a path such as / that leaves nothing
        // becomes root.
        if (id.length() > 64) id = id.substring(0, 64);
        return id.isEmpty() ? "root" : id;
    }

    private static int boundedHttpStatus(int statusCode) {
        // Clamps into 0..599, the http_status range of REQUEST_SPEC.
        return Math.max(0, Math.min(599, statusCode));
    }

    private static int boundedBytes(int byteCount) {
        return Math.max(0, Math.min(MAX_BODY_BYTES, byteCount));
    }

    @NonNull
    private static Set<String> values(@NonNull String... values) {
        // Keeps declaration order and collapses duplicates; the resulting set cannot be modified.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }

    private Object checkRaw(Class type, CameraApiRawResponse response) throws CameraApiException {
        // Any 2xx passes here, unlike the data-returning envelope parsers, which require exactly
        // 200.
        if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
            throw CameraApiErrorMapper.fromHttp(response.getStatusCode(), response.getBody());
        }
        try {
            return gson.fromJson(response.getBody(), type);
        } catch (JsonSyntaxException e) {
            // Only JSON syntax errors are mapped; Gson reports malformed JSON this way.
            throw CameraApiErrorMapper.fromThrowable(e);
        }
    }

    /**
     * Uses the 2xx check, so a 204 passes the status test, but the body must still be a JSON
     * object whose code is SUCCESS.
     */
    private static void checkEmptyEnvelope(CameraApiRawResponse response) throws CameraApiException {
        requireSuccessHttp(response);
        try {
            JsonObject envelope = JsonParser.parseString(response.getBody())
                    .getAsJsonObject();
            // A missing or JSON-null code becomes the empty string, which fails the SUCCESS check
            // and is raised as a business error.
            String code = envelope.has("code") && !envelope.get("code").isJsonNull()
                    ? envelope.get("code").getAsString()
                    : "";
            String message = envelope.has("message") && !envelope.get("message").isJsonNull()
                    ? envelope.get("message").getAsString()
                    : "";
            if (!"SUCCESS".equals(code)) throw CameraApiErrorMapper.business(code, message);
        } catch (CameraApiException e) {
            throw e;
        } catch (JsonSyntaxException e) {
            throw CameraApiErrorMapper.fromThrowable(e);
        } catch (RuntimeException e) {
            throw CameraApiErrorMapper.fromThrowable(new JsonSyntaxException(e));
        }
    }

    private static String checkEnvelopeDataJson(CameraApiRawResponse response) throws CameraApiException {
        if (response.getStatusCode() != 200) {
            throw CameraApiErrorMapper.fromHttp(response.getStatusCode(), response.getBody());
        }
        try {
            JsonObject envelope = JsonParser.parseString(response.getBody())
                    .getAsJsonObject();
            String code = envelope.has("code") && !envelope.get("code").isJsonNull()
                    ? envelope.get("code").getAsString()
                    : "";
            String message = envelope.has("message") && !envelope.get("message").isJsonNull()
                    ? envelope.get("message").getAsString()
                    : "";
            if (!"SUCCESS".equals(code)) throw CameraApiErrorMapper.business(code, message);
            JsonElement data = envelope.get("data");
            // Missing or null data on a SUCCESS envelope is raised as a business error with code
            // SUCCESS, not as a decoding error.
            if (data == null || data.isJsonNull()) {
                throw CameraApiErrorMapper.business(code, "Missing response data");
            }
            // Returns the data element as Gson serializes it, not the original text of the body.
            return data.toString();
        } catch (CameraApiException e) {
            throw e;
        } catch (JsonSyntaxException e) {
            throw CameraApiErrorMapper.fromThrowable(e);
        } catch (RuntimeException e) {
            throw CameraApiErrorMapper.fromThrowable(new JsonSyntaxException(e));
        }
    }

    private static String checkStrictEnvelopeDataJson(CameraApiRawResponse response)
            throws CameraApiException {
        if (response.getStatusCode() != 200) {
            throw CameraApiErrorMapper.fromHttp(response.getStatusCode(), response.getBody());
        }
        try {
            JsonElement root = JsonParser.parseString(response.getBody());
            // In strict mode every shape problem becomes a JSON syntax error, instead of
            // defaulting a missing code to the empty string.
            if (!root.isJsonObject()) throw new JsonSyntaxException("invalid_envelope");
            JsonObject envelope = root.getAsJsonObject();
            JsonElement codeElement = envelope.get("code");
            JsonElement messageElement = envelope.get("message");
            // Both code and message must be present as JSON strings; for example, a numeric code
            // or a missing message fails here even if the rest of the envelope is valid.
            if (codeElement == null || !codeElement.isJsonPrimitive()
                    || !codeElement.getAsJsonPrimitive().isString() || messageElement == null
                    || !messageElement.isJsonPrimitive()
                    || !messageElement.getAsJsonPrimitive().isString()) {
                throw new JsonSyntaxException("invalid_envelope");
            }
            String code = codeElement.getAsString();
            if (!"SUCCESS".equals(code)) {
                throw CameraApiErrorMapper.business(code, messageElement.getAsString());
            }
            JsonElement data = envelope.get("data");
            // data must be a JSON object; an array, primitive, null or absent data is rejected as
            // invalid_envelope_data.
            if (data == null || !data.isJsonObject()) {
                throw new JsonSyntaxException("invalid_envelope_data");
            }
            return data.toString();
        } catch (CameraApiException e) {
            throw e;
        } catch (JsonSyntaxException e) {
            throw CameraApiErrorMapper.fromThrowable(e);
        } catch (RuntimeException e) {
            throw CameraApiErrorMapper.fromThrowable(new JsonSyntaxException(e));
        }
    }

    private CameraApiEnvelopeResult checkEnvelopeWithRawBody(
            Class type,
            CameraApiRawResponse response
    ) throws CameraApiException {
        if (response.getStatusCode() != 200) {
            throw CameraApiErrorMapper.fromHttp(response.getStatusCode(), response.getBody());
        }
        try {
            JsonObject envelope = JsonParser.parseString(response.getBody())
                    .getAsJsonObject();
            String code = envelope.has("code") && !envelope.get("code").isJsonNull()
                    ? envelope.get("code").getAsString()
                    : "";
            String message = envelope.has("message") && !envelope.get("message").isJsonNull()
                    ? envelope.get("message").getAsString()
                    : "";
            if (!"SUCCESS".equals(code)) throw CameraApiErrorMapper.business(code, message);
            JsonElement data = envelope.get("data");
            if (data == null || data.isJsonNull()) {
                throw CameraApiErrorMapper.business(code, "Missing response data");
            }
            // Only STS credential responses get an extra shape check on the data before Gson
            // converts it.
            if (type == CameraLogStsCredentialsResponse.class) {
                CameraLogStsCredentialsValidator.validateJsonShape(data);
            }
            // Pairs the decoded data with the full response body string.
            return new CameraApiEnvelopeResult(gson.fromJson(data, type), response.getBody());
        } catch (CameraApiException e) {
            throw e;
        } catch (JsonSyntaxException e) {
            throw CameraApiErrorMapper.fromThrowable(e);
        } catch (RuntimeException e) {
            throw CameraApiErrorMapper.fromThrowable(new JsonSyntaxException(e));
        }
    }

    private static void requireSuccessHttp(CameraApiRawResponse response) throws CameraApiException {
        if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
            throw CameraApiErrorMapper.fromHttp(response.getStatusCode(), response.getBody());
        }
    }

    @FunctionalInterface
    public interface ResponseHandler<T> {
        T handle(@NonNull CameraApiRawResponse response) throws CameraApiException;
    }
}
