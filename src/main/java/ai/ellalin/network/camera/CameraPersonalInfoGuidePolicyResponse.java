/*
 * Holds the Gson-parsed personal-information guide policy: config metadata plus one nested Policy
 * entry that describes the document to show.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** Personal-information guide policy response. */
public final class CameraPersonalInfoGuidePolicyResponse {

    /**
     * Primitive ints stay 0 when the JSON leaves them out, so a missing field cannot be told apart
     * from a real 0.
     */
    @SerializedName("schemaVersion")
    public int schemaVersion;

    @SerializedName("configVersion")
    @Nullable
    public String configVersion;

    @SerializedName("ttlSeconds")
    public int ttlSeconds;

    @SerializedName("type")
    @Nullable
    public String type;

    /**
     * Null when the response has no policy object.
     */
    @SerializedName("policy")
    @Nullable
    public Policy policy;

    public static final class Policy {

        @SerializedName("id")
        @Nullable
        public String id;

        @SerializedName("title")
        @Nullable
        public String title;

        @SerializedName("url")
        @Nullable
        public String url;

        /**
         * Stored next to url; nothing in this class picks one over the other.
         */
        @SerializedName("htmlResourceName")
        @Nullable
        public String htmlResourceName;

        @SerializedName("versionNo")
        public int versionNo;

        @SerializedName("displayOrder")
        public int displayOrder;

        /**
         * False when the field is missing from the JSON.
         */
        @SerializedName("showInAbout")
        public boolean showInAbout;
    }
}
