/*
 * Top level of the protocol policy tree response: config metadata plus a list of root nodes.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Protocol policy tree response. */
public final class ProtocolPolicyTreeResponse {

    @SerializedName("schemaVersion")
    public int schemaVersion;

    @SerializedName("configVersion")
    @Nullable
    public String configVersion;

    /**
     * A primitive, so it is 0 when missing.
     */
    @SerializedName("ttlSeconds")
    public int ttlSeconds;

    /**
     * Root nodes of the tree; null when the member is missing.
     */
    @SerializedName("nodes")
    @Nullable
    public List<ProtocolPolicyNode> nodes;
}
