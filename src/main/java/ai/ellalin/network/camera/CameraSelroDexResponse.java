/*
 * Holds one position entry parsed from the camera API. Every field is boxed or an object
 * reference, so a member missing from the JSON is null, not 0 or false.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** Operation position entry returned by the camera API. */
public final class CameraSelroDexResponse {

    /**
     * Null when absent, which is different from an explicit false.
     */
    @SerializedName("available")
    @Nullable
    public Boolean available;

    @SerializedName("schemaVersion")
    @Nullable
    public Integer schemaVersion;

    @SerializedName("ttlSeconds")
    @Nullable
    public Integer ttlSeconds;

    @SerializedName("position")
    @Nullable
    public Position position;

    /**
     * Details of the single position entry; each field is null when missing.
     */
    public static final class Position {

        @SerializedName("configId")
        @Nullable
        public String configId;

        @SerializedName("title")
        @Nullable
        public String title;

        /**
         * Kept as raw text; this class does not parse it.
         */
        @SerializedName("effectiveTime")
        @Nullable
        public String effectiveTime;

        @SerializedName("jumpLink")
        @Nullable
        public String jumpLink;
    }
}
