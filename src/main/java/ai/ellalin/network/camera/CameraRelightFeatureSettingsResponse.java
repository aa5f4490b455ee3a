/*
 * Holds the relight feature flag from the API and reports it as on only when the response also
 * matches the expected contract.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** Relight feature settings response. */
public final class CameraRelightFeatureSettingsResponse {

    @SerializedName("schemaVersion")
    public int schemaVersion;

    @SerializedName("configVersion")
    @Nullable
    public String configVersion;

    @SerializedName("ttlSeconds")
    public int ttlSeconds;

    @SerializedName("featureKey")
    @Nullable
    public String featureKey;

    @SerializedName("enabled")
    public boolean enabled;

    /**
     * All three conditions must hold. Example: schemaVersion 1, featureKey "relight" and
     * ttlSeconds 0 is still invalid.
     */
    public boolean isValidRelightContract() {
        return schemaVersion == 1 && "relight".equals(featureKey)
                && ttlSeconds > 0;
    }

    /**
     * A true enabled flag is ignored unless the contract check passes.
     */
    public boolean isEnabled() {
        return isValidRelightContract() && enabled;
    }
}
