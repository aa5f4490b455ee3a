/*
 * An immutable description of one HTTP call: method, path, query, headers, an optional JSON or
 * byte body, a timeout, auth and idempotency flags, and a response size cap. The maps and the byte
 * array are copied on the way in, so later changes by the caller cannot reach a built request. The
 * byte array is also copied on the way out. The two shorter constructors delegate to the full one,
 * which enforces that the cap is positive.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CameraApiRequest {
    /**
     * With Integer.MAX_VALUE as the default, the response size cap is effectively unbounded unless
     * a caller sets one.
     */
    private static final int DEFAULT_MAX_RESPONSE_BYTES = Integer.MAX_VALUE;
    @NonNull private final String method;
    @NonNull private final String path;
    @NonNull private final Map<String, String> query;
    @NonNull private final Map<String, String> headers;
    @Nullable private final String bodyJson;
    @Nullable
    private final byte[] bodyBytes;
    private final int timeoutMs;
    private final boolean requiresAuth;
    private final boolean idempotent;
    /**
     * Always positive, because the full constructor rejects zero and negative values.
     */
    private final int maxResponseBytes;

    /**
     * For requests that may carry raw bytes, such as multipart uploads, with the default response
     * cap.
     */
    public CameraApiRequest(
            @NonNull String method,
            @NonNull String path,
            @NonNull Map<String, String> query,
            @NonNull Map<String, String> headers,
            @Nullable String bodyJson,
            @Nullable byte[] bodyBytes,
            int timeoutMs,
            boolean requiresAuth,
            boolean idempotent
    ) {
        this(
                method,
                path,
                query,
                headers,
                bodyJson,
                bodyBytes,
                timeoutMs,
                requiresAuth,
                idempotent,
                DEFAULT_MAX_RESPONSE_BYTES
        );
    }

    /**
     * For JSON-only or bodyless requests; it passes a null byte body and the default cap.
     */
    public CameraApiRequest(
            @NonNull String method,
            @NonNull String path,
            @NonNull Map<String, String> query,
            @NonNull Map<String, String> headers,
            @Nullable String bodyJson,
            int timeoutMs,
            boolean requiresAuth,
            boolean idempotent
    ) {
        this(
                method,
                path,
                query,
                headers,
                bodyJson,
                null,
                timeoutMs,
                requiresAuth,
                idempotent,
                DEFAULT_MAX_RESPONSE_BYTES
        );
    }

    /**
     * The only constructor that stores fields; the others delegate here. Nothing stops both
     * bodyJson and bodyBytes from being set.
     */
    public CameraApiRequest(
            @NonNull String method,
            @NonNull String path,
            @NonNull Map<String, String> query,
            @NonNull Map<String, String> headers,
            @Nullable String bodyJson,
            @Nullable byte[] bodyBytes,
            int timeoutMs,
            boolean requiresAuth,
            boolean idempotent,
            int maxResponseBytes
    ) {
        // Checked before any field is assigned, so a cap of 0 or below fails construction
        // outright.
        if (maxResponseBytes <= 0) {
            throw new IllegalArgumentException("max_response_bytes_must_be_positive");
        }
        this.method = method;
        this.path = path;
        // Copies into a LinkedHashMap to keep insertion order, then wraps it so it cannot be
        // changed. Changes to the caller's map after construction are not seen, and getQuery and
        // getHeaders hand out read-only views.
        this.query = Collections.unmodifiableMap(new LinkedHashMap<>(query));
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        this.bodyJson = bodyJson;
        // Defensive copy; null stays null.
        this.bodyBytes = bodyBytes == null ? null : Arrays.copyOf(bodyBytes, bodyBytes.length);
        this.timeoutMs = timeoutMs;
        this.requiresAuth = requiresAuth;
        this.idempotent = idempotent;
        this.maxResponseBytes = maxResponseBytes;
    }

    @Nullable
    public byte[] getBodyBytes() {
        return bodyBytes == null ? null : Arrays.copyOf(bodyBytes, bodyBytes.length);
    }

    @Nullable public String getBodyJson() { return bodyJson; }

    @NonNull public Map<String, String> getHeaders() { return headers; }

    public int getMaxResponseBytes() { return maxResponseBytes; }

    @NonNull public String getMethod() { return method; }

    @NonNull public String getPath() { return path; }

    @NonNull public Map<String, String> getQuery() { return query; }

    public int getTimeoutMs() { return timeoutMs; }

    public boolean isIdempotent() { return idempotent; }

    public boolean requiresAuth() { return requiresAuth; }
}
