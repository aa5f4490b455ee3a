/*
 * Gson target for the filter list payload: integer schemaVersion and ttlSeconds, two nullable
 * version strings, and a nullable list of CameraFilterConfig entries mapped by that class's own
 * annotations.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class CameraFiltersResponse {
    @SerializedName("schemaVersion")
    public int schemaVersion;

    @SerializedName("configVersion")
    @Nullable
    public String configVersion;

    @SerializedName("filtersVersion")
    @Nullable
    public String filtersVersion;

    @SerializedName("ttlSeconds")
    public int ttlSeconds;

    @SerializedName("filters")
    @Nullable
    public List<CameraFilterConfig> filters;

    public CameraFiltersResponse() {
    }
}
