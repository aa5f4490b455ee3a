/*
 * Adds HMAC-SHA256 signature headers to a CameraApiRequest using a client credential. sign checks
 * the credential and joins method, path and query, key id, a millisecond timestamp and a random
 * nonce with newlines. It signs that text with the secret and returns a copy of the request with
 * five added headers and every other field unchanged.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CameraClientAuthSigner {
    /**
     * Serves as both the Mac algorithm name and the signature-method header value; credentials
     * whose resolved algorithm differs are rejected.
     */
    static final String SIGNATURE_METHOD = "HmacSHA256";

    @NonNull
    public static String pathAndQuery(@NonNull CameraApiRequest request) {
        return CameraHttpTransport.buildPathAndQuery(request);
    }

    @NonNull
    public CameraApiRequest sign(
            @NonNull CameraApiRequest request,
            @NonNull CameraClientAuthCredential credential,
            @NonNull String baseUrl
    ) throws CameraApiException {
        // Key id and secret are trimmed first, so surrounding spaces are neither sent nor signed;
        // null and blank both count as missing.
        String keyId = nonBlank(credential.keyId);
        String secret = nonBlank(credential.secret);
        if (keyId.isEmpty() || secret.isEmpty()) {
            throw CameraApiException.of(CameraApiErrorType.BUSINESS_ERROR, "client credential invalid");
        }
        if (!SIGNATURE_METHOD.equals(credential.resolvedAlgorithm())) {
            throw CameraApiException.of(
                    CameraApiErrorType.BUSINESS_ERROR,
                    "client credential algorithm unsupported"
            );
        }

        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString();
        // A blank base URL falls back to the request's own path and query; otherwise the base URL
        // feeds the canonical form.
        String pathAndQuery = baseUrl.trim().isEmpty()
                ? pathAndQuery(request)
                : CameraHttpTransport.buildCanonicalPathAndQuery(baseUrl, request);
        // Signed string: method, path and query, key id, timestamp and nonce, one per line.
        String signedPayload = request.getMethod().toUpperCase()
                + "\n"
                + pathAndQuery
                + "\n"
                + keyId
                + "\n"
                + timestamp
                + "\n"
                + nonce;

        // The headers go into a new map, so the incoming request's map is not modified, and
        // existing headers with these names are overwritten. For a GET with path text /a, key id
        // k, timestamp t and nonce n, the payload is GET, /a, k, t and n on five lines.
        Map<String, String> headers = new LinkedHashMap<>(request.getHeaders());
        headers.put("X-Camera-Key-Id", keyId);
        headers.put("X-Camera-Timestamp", timestamp);
        headers.put("X-Camera-Nonce", nonce);
        headers.put("X-Camera-Signature-Method", SIGNATURE_METHOD);
        headers.put("X-Camera-Signature", hmacSha256Base64(signedPayload, secret));

        // Only the headers differ; the method keeps its original case even though the signed text
        // upper-cases it.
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

    @NonNull
    private static String hmacSha256Base64(@NonNull String payload, @NonNull String secret)
            throws CameraApiException {
        try {
            Mac mac = Mac.getInstance(SIGNATURE_METHOD);
            // The secret's UTF-8 bytes form the key and the result is padded standard Base64; any
            // failure, such as an unavailable algorithm, becomes an UNKNOWN CameraApiException.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), SIGNATURE_METHOD));
            byte[] signature = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature);
        } catch (Exception exception) {
            throw CameraApiException.of(CameraApiErrorType.UNKNOWN, "client signature failed");
        }
    }

    @NonNull
    private static String nonBlank(String value) {
        return value == null ? "" : value.trim();
    }
}
