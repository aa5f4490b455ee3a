/*
 * Client platforms, each carrying the lowercase string sent as the platform query parameter.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

public enum CameraApiPlatform {
    IOS("ios"),
    ANDROID("android");

    @NonNull private final String wireValue;

    CameraApiPlatform(@NonNull String wireValue) {
        this.wireValue = wireValue;
    }

    @NonNull public String getWireValue() { return wireValue; }
}
