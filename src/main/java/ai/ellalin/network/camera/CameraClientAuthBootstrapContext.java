/*
 * Carries the device and build details sent when requesting a client credential. Gson writes the
 * package-private final fields under their @SerializedName keys, and utdid is the only field
 * allowed to be null.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class CameraClientAuthBootstrapContext {
    @SerializedName("platform")
    @NonNull
    final String platform;
    @SerializedName("deviceId")
    @NonNull
    final String deviceId;
    @SerializedName("appVersion")
    @NonNull
    final String appVersion;
    @SerializedName("buildNumber")
    @NonNull
    final String buildNumber;
    @SerializedName("locale")
    @NonNull
    final String locale;
    @SerializedName("utdid")
    @Nullable
    final String utdid;

    /**
     * Shorthand for callers without a utdid; it delegates with null.
     */
    public CameraClientAuthBootstrapContext(
            @NonNull String platform,
            @NonNull String deviceId,
            @NonNull String appVersion,
            @NonNull String buildNumber,
            @NonNull String locale
    ) {
        this(platform, deviceId, appVersion, buildNumber, locale, null);
    }

    /**
     * Stores the values as given with no trimming or checks, so blank strings pass through
     * unchanged.
     */
    public CameraClientAuthBootstrapContext(
            @NonNull String platform,
            @NonNull String deviceId,
            @NonNull String appVersion,
            @NonNull String buildNumber,
            @NonNull String locale,
            @Nullable String utdid
    ) {
        this.platform = platform;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.buildNumber = buildNumber;
        this.locale = locale;
        this.utdid = utdid;
    }
}
