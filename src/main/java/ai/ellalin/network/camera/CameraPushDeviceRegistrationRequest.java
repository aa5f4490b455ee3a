/*
 * Builds the push-device registration body and rejects a bad device id or platform in the
 * constructor, so each object that is built has passed both checks.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** Push-device registration request body. */
public final class CameraPushDeviceRegistrationRequest {
    /** Maximum accepted length of the push device ID. */
    private static final int MAXIMUM_DEVICE_ID_LENGTH = 191;
    /**
     * Stored exactly as given; the trim below is used only for the emptiness test.
     */
    @SerializedName("pushDeviceId")
    @NonNull
    final String pushDeviceId;
    @SerializedName("platform")
    @NonNull
    final String platform;
    /**
     * Optional and never checked.
     */
    @SerializedName("osVersion")
    @Nullable
    final String osVersion;
    @SerializedName("notificationsEnabled")
    final boolean notificationsEnabled;

    public CameraPushDeviceRegistrationRequest(@NonNull String pushDeviceId,
                                               @NonNull String platform,
                                               @Nullable String osVersion,
                                               boolean notificationsEnabled) {
        // Whitespace-only ids are rejected through trim(). The length limit applies to the
        // untrimmed string, so 191 characters pass and 192 fail.
        if (pushDeviceId.trim().isEmpty()
                || pushDeviceId.length() > MAXIMUM_DEVICE_ID_LENGTH) {
            throw new IllegalArgumentException("pushDeviceId is invalid");
        }
        // The match is exact and case-sensitive, so "Android" or "iOS" is rejected.
        if (!"android".equals(platform) && !"ios".equals(platform)) {
            throw new IllegalArgumentException("platform is invalid");
        }
        this.pushDeviceId = pushDeviceId;
        this.platform = platform;
        this.osVersion = osVersion;
        this.notificationsEnabled = notificationsEnabled;
    }
}
