/*
 * Holds the camera API base URL, the mock and certificate-pinning flags, and three request
 * timeouts in milliseconds, all fixed at construction. Factory methods give preset environments.
 * fromJson fills the same fields from JSON, accepting either of two base-URL keys and timeouts
 * given in milliseconds or in seconds. Anything missing, empty or non-positive falls back to the
 * defaults.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public final class CameraApiConfiguration {
    private static final String PRODUCTION_BASE_URL = "https://camera.service.example/api";
    private static final String DEV_BASE_URL = "https://pre-camera.service.example/api";
    /**
     * Default timeouts in milliseconds: 10 s for settings, 15 s for auth and 30 s for match.
     */
    private static final int SETTINGS_TIMEOUT_MS = 10000;
    private static final int AUTH_TIMEOUT_MS = 15000;
    private static final int MATCH_TIMEOUT_MS = 30000;

    @NonNull
    private final String baseUrl;
    private final boolean mockEnabled;
    private final boolean certificatePinningEnabled;
    private final int settingsTimeoutMs;
    private final int authTimeoutMs;
    private final int matchTimeoutMs;

    private CameraApiConfiguration(
            @NonNull String baseUrl,
            boolean mockEnabled,
            boolean certificatePinningEnabled,
            int settingsTimeoutMs,
            int authTimeoutMs,
            int matchTimeoutMs
    ) {
        this.baseUrl = trimTrailingSlash(baseUrl);
        this.mockEnabled = mockEnabled;
        this.certificatePinningEnabled = certificatePinningEnabled;
        this.settingsTimeoutMs = settingsTimeoutMs;
        this.authTimeoutMs = authTimeoutMs;
        this.matchTimeoutMs = matchTimeoutMs;
    }

    @NonNull
    public static CameraApiConfiguration production() {
        // All presets leave certificate pinning off and use the default timeouts; only mock()
        // turns mockEnabled on.
        return new CameraApiConfiguration(
                PRODUCTION_BASE_URL,
                false,
                false,
                SETTINGS_TIMEOUT_MS,
                AUTH_TIMEOUT_MS,
                MATCH_TIMEOUT_MS
        );
    }

    @NonNull
    public static CameraApiConfiguration development() {
        return new CameraApiConfiguration(
                DEV_BASE_URL,
                false,
                false,
                SETTINGS_TIMEOUT_MS,
                AUTH_TIMEOUT_MS,
                MATCH_TIMEOUT_MS
        );
    }

    @NonNull
    public static CameraApiConfiguration mock() {
        return new CameraApiConfiguration(
                DEV_BASE_URL,
                true,
                false,
                SETTINGS_TIMEOUT_MS,
                AUTH_TIMEOUT_MS,
                MATCH_TIMEOUT_MS
        );
    }

    @NonNull
    public static CameraApiConfiguration local(@NonNull String ip) {
        // Plain HTTP on port 8080; the ip string is inserted as given.
        return new CameraApiConfiguration(
                "http://" + ip + ":8080/api",
                false,
                false,
                SETTINGS_TIMEOUT_MS,
                AUTH_TIMEOUT_MS,
                MATCH_TIMEOUT_MS
        );
    }

    @NonNull
    public static CameraApiConfiguration fromJson(@NonNull String json) {
        // Keys absent from the JSON leave Java defaults in the DTO (null, false, 0), which the
        // helpers below treat as unset.
        ConfigDto dto = new Gson().fromJson(json, ConfigDto.class);
        // baseUrl wins over baseURL; if both are missing or empty, the production URL is used.
        String baseUrl = firstNonEmpty(dto.baseUrl, dto.baseURL, PRODUCTION_BASE_URL);
        return new CameraApiConfiguration(
                baseUrl,
                dto.mockEnabled,
                dto.certificatePinningEnabled,
                timeoutMsOrDefault(dto.settingsTimeoutMs, dto.settingsTimeout, SETTINGS_TIMEOUT_MS),
                timeoutMsOrDefault(dto.authTimeoutMs, dto.authTimeout, AUTH_TIMEOUT_MS),
                timeoutMsOrDefault(dto.matchTimeoutMs, dto.matchTimeout, MATCH_TIMEOUT_MS)
        );
    }

    @NonNull
    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isMockEnabled() {
        return mockEnabled;
    }

    public boolean isCertificatePinningEnabled() {
        return certificatePinningEnabled;
    }

    public int getSettingsTimeoutMs() {
        return settingsTimeoutMs;
    }

    public int getAuthTimeoutMs() {
        return authTimeoutMs;
    }

    public int getMatchTimeoutMs() {
        return matchTimeoutMs;
    }

    @NonNull
    private static String trimTrailingSlash(@NonNull String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static int timeoutMsOrDefault(int timeoutMs, double timeoutSeconds, int defaultMs) {
        // A positive millisecond value wins; otherwise a positive seconds value is converted with
        // truncation. For example, ms 0 and seconds 2.5 give 2500, while zero or negative values
        // for both give the default.
        if (timeoutMs > 0) return timeoutMs;
        if (timeoutSeconds > 0) return (int) (timeoutSeconds * 1000);
        return defaultMs;
    }

    @NonNull
    private static String firstNonEmpty(
            @Nullable String first,
            @Nullable String second,
            @NonNull String fallback
    ) {
        if (first != null && !first.isEmpty()) return first;
        if (second != null && !second.isEmpty()) return second;
        return fallback;
    }

    /**
     * Target type for fromJson; each paired field holds one of the two accepted spellings or units
     * of the same setting.
     */
    public static final class ConfigDto {
        @SerializedName("baseUrl")
        String baseUrl;
        @SerializedName("baseURL")
        String baseURL;
        @SerializedName("mockEnabled")
        boolean mockEnabled;
        @SerializedName("certificatePinningEnabled")
        boolean certificatePinningEnabled;
        @SerializedName("settingsTimeoutMs")
        int settingsTimeoutMs;
        @SerializedName("authTimeoutMs")
        int authTimeoutMs;
        @SerializedName("matchTimeoutMs")
        int matchTimeoutMs;
        @SerializedName("settingsTimeout")
        double settingsTimeout;
        @SerializedName("authTimeout")
        double authTimeout;
        @SerializedName("matchTimeout")
        double matchTimeout;

        /**
         * Private so only Gson creates instances, which it does through reflection.
         */
        private ConfigDto() {
        }
    }
}
