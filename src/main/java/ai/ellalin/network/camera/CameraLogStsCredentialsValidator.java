/*
 * Checks an STS credential response for camera log upload in two stages, first the raw JSON shape
 * and then the typed values, and returns how long the credentials stay valid. validateJsonShape
 * needs only a JsonElement and checks that each member has the right JSON type. validate checks
 * the key, secret and token lengths, the log endpoint URL, the project and logstore names and the
 * expiration time. Every rejection is an IllegalArgumentException whose message is a short code,
 * such as invalid_sts_credentials or invalid_sls_target.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Locale;

/** Validator for STS credential responses used by camera log upload. */
public final class CameraLogStsCredentialsValidator {
    /**
     * 120,000 milliseconds is two minutes.
     */
    public static final long MIN_REMAINING_MILLIS = 120_000L;

    private static final int MAX_ACCESS_KEY_ID_CHARS = 256;
    private static final int MAX_ACCESS_KEY_SECRET_CHARS = 4 * 1024;
    private static final int MAX_SECURITY_TOKEN_CHARS = 32 * 1024;
    private static final int MAX_ENDPOINT_CHARS = 2048;
    private static final int MAX_EXPIRATION_CHARS = 64;

    private CameraLogStsCredentialsValidator() {
    }

    /**
     * Returns true only when the value is non-null, non-empty, at most maximumCharacters long and
     * has at least one non-whitespace character, so "   " returns false and " a " returns true.
     */
    private static boolean isBoundedText(@Nullable String value, int maximumCharacters) {
        if (value == null || value.isEmpty() || value.length() > maximumCharacters) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (!Character.isWhitespace(value.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only an https URL with no user info, query or fragment, a path that is empty or "/",
     * and a host under one of the two listed log domains. The host is lowercased first, so
     * upper-case hosts still match. A string that cannot be parsed as a URL returns false instead
     * of throwing.
     */
    private static boolean isSecureSlsEndpoint(@NonNull String value) {
        try {
            URL url = new URL(value);
            String host = url.getHost().toLowerCase(Locale.ROOT);
            return "https".equalsIgnoreCase(url.getProtocol())
                    && url.getUserInfo() == null
                    && url.getQuery() == null
                    && url.getRef() == null
                    && (url.getPath().isEmpty() || "/".equals(url.getPath()))
                    && (host.endsWith(".log.aliyuncs.com")
                            || host.endsWith(".log-global.aliyuncs.com"));
        } catch (MalformedURLException ignored) {
            return false;
        }
    }

    /**
     * The name must be 3 to 64 characters of lowercase letters, digits and hyphens, and must not
     * start or end with a hyphen: "ab" fails for being too short, "a-b" passes and "-ab" fails.
     */
    private static boolean isValidSlsName(@NonNull String value) {
        return value.matches("^[a-z0-9][a-z0-9-]{1,62}[a-z0-9]$");
    }

    /**
     * The member must be present and be a JSON string, so a number such as 5 or a nested object is
     * rejected even when it could be turned into text.
     */
    private static void requireString(@NonNull JsonObject object, @NonNull String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("invalid_sts_response_shape");
        }
    }

    /**
     * An absent member or a JSON null passes; any other value must be a JSON string.
     */
    private static void optionalString(@NonNull JsonObject object, @NonNull String name) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) return;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("invalid_sts_response_shape");
        }
    }

    /**
     * An absent member or a JSON null passes; any other value must be a JSON number, so a numeric
     * string such as "60" is rejected.
     */
    private static void optionalNumber(@NonNull JsonObject object, @NonNull String name) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) return;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("invalid_sts_response_shape");
        }
    }

    /** Checks the JSON shape of an STS credentials response. */
    public static void validateJsonShape(@NonNull JsonElement root) {
        // An array or primitive root fails here, before any member lookup.
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("invalid_sts_response_shape");
        }
        JsonObject body = root.getAsJsonObject();
        requireString(body, "accessKeyId");
        requireString(body, "accessKeySecret");
        requireString(body, "securityToken");
        requireString(body, "expiration");
        requireString(body, "logEndpoint");
        requireString(body, "project");
        requireString(body, "logstore");
        // These members are only type-checked when present, unlike the required strings above.
        optionalString(body, "regionId");
        optionalNumber(body, "expiresAt");
        optionalNumber(body, "expiresIn");
        optionalNumber(body, "serverTime");
    }

    /**
     * Throw for empty, truncated, expired, or unsafe-target responses and
     * return the remaining lifetime, measured against server time when present
     * and against the given client time otherwise.
     */
    public static long validate(@Nullable CameraLogStsCredentialsResponse response,
                                long clientEpochMillis) {
        // The checks short-circuit in order: isBoundedText rejects a null accessKeyId before
        // length() and startsWith run on it. An id of just "STS." fails the length check, and
        // "STS.x" passes.
        if (response == null
                || !isBoundedText(response.accessKeyId, MAX_ACCESS_KEY_ID_CHARS)
                || response.accessKeyId.length() <= 4
                || !response.accessKeyId.startsWith("STS.")
                || !isBoundedText(response.accessKeySecret, MAX_ACCESS_KEY_SECRET_CHARS)
                || !isBoundedText(response.securityToken, MAX_SECURITY_TOKEN_CHARS)) {
            throw new IllegalArgumentException("invalid_sts_credentials");
        }
        // The null checks on project and logstore come before isValidSlsName, because
        // String.matches cannot run on null.
        if (!isBoundedText(response.logEndpoint, MAX_ENDPOINT_CHARS)
                || !isSecureSlsEndpoint(response.logEndpoint)
                || response.project == null
                || !isValidSlsName(response.project)
                || response.logstore == null
                || !isValidSlsName(response.logstore)) {
            throw new IllegalArgumentException("invalid_sls_target");
        }
        // The expiration text is limited to 64 characters before it is parsed.
        if (!isBoundedText(response.expiration, MAX_EXPIRATION_CHARS)) {
            throw new IllegalArgumentException("invalid_sts_expiration");
        }
        try {
            // Instant.parse accepts only an ISO-8601 instant with a zone designator such as Z; a
            // date alone, or a local time with no offset, throws DateTimeException.
            long expiresAtMillis = Instant.parse(response.expiration).toEpochMilli();
            // Server time is used only when it is greater than zero; zero or a negative value
            // falls back to the client clock. Example: with an expiration of 1,000,000 ms,
            // serverTime 0 and client time 400,000, the method returns 600,000.
            long currentMillis = response.serverTime > 0
                    ? response.serverTime
                    : clientEpochMillis;
            long remainingMillis = expiresAtMillis - currentMillis;
            // A remaining time of exactly zero counts as expired.
            if (remainingMillis <= 0) {
                throw new IllegalArgumentException("expired_sts_credentials");
            }
            return remainingMillis;
        } catch (DateTimeException | NullPointerException e) {
            throw new IllegalArgumentException("invalid_sts_expiration", e);
        }
    }
}
