/*
 * Gson target for log credentials and their destination: key pair, security token, expiry fields,
 * region, project, logstore and endpoint. String fields stay null when missing. expiresAt,
 * expiresIn and serverTime are primitive longs that read as 0 when absent, so a missing value
 * looks the same as zero.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class CameraLogStsCredentialsResponse {
    @SerializedName("accessKeyId")
    @Nullable
    public String accessKeyId;

    @SerializedName("accessKeySecret")
    @Nullable
    public String accessKeySecret;

    @SerializedName("securityToken")
    @Nullable
    public String securityToken;

    @SerializedName("expiration")
    @Nullable
    public String expiration;

    @SerializedName("expiresAt")
    public long expiresAt;

    @SerializedName("expiresIn")
    public long expiresIn;

    @SerializedName("serverTime")
    public long serverTime;

    @SerializedName("regionId")
    @Nullable
    public String regionId;

    @SerializedName("project")
    @Nullable
    public String project;

    @SerializedName("logstore")
    @Nullable
    public String logstore;

    @SerializedName("logEndpoint")
    @Nullable
    public String logEndpoint;

    public CameraLogStsCredentialsResponse() {
    }
}
