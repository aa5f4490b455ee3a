/*
 * Gson target for a health check reply, keeping application, status and timestamp as nullable
 * strings with no parsing or checks.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class CameraHealthResponse {
    @SerializedName("application")
    @Nullable
    public String application;

    @SerializedName("status")
    @Nullable
    public String status;

    @SerializedName("timestamp")
    @Nullable
    public String timestamp;

    public CameraHealthResponse() {
    }
}
