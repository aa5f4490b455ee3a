/*
 * Client credential from the bootstrap call, with helpers that choose the signing algorithm and
 * decide when a cached copy must be renewed.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class CameraClientAuthCredential {
    private static final String DEFAULT_ALGORITHM = "HmacSHA256";

    @SerializedName("required")
    public boolean required;

    @SerializedName("keyId")
    @Nullable
    public String keyId;

    @SerializedName("secret")
    @Nullable
    public String secret;

    @SerializedName("algorithm")
    @Nullable
    public String algorithm;

    @SerializedName("expiresIn")
    public int expiresIn;

    @SerializedName("expiresAt")
    public long expiresAt;

    @SerializedName("serverTime")
    public long serverTime;

    @SerializedName("signedHeaders")
    @Nullable
    public String[] signedHeaders;

    /**
     * A null or blank algorithm falls back to HmacSHA256; otherwise the trimmed text is returned,
     * so " HmacSHA256 " still matches.
     */
    public String resolvedAlgorithm() {
        return algorithm == null || algorithm.trim().isEmpty()
                ? DEFAULT_ALGORITHM
                : algorithm.trim();
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Compares expiresAt to a millisecond clock. A credential that is not required never expires,
     * and one with expiresAt 0 or below is always expired. With expiresAt 1_000_000, now 950_000
     * and leeway 60_000 it is expired, because 1_010_000 >= 1_000_000.
     */
    public boolean isExpired(long localNowMs, long leewayMs) {
        long serverExpiresMs = expiresAt;
        return required && (serverExpiresMs <= 0 || localNowMs + leewayMs >= serverExpiresMs);
    }
}
