/*
 * One node of a protocol policy tree parsed by Gson; each node can hold child nodes of the same
 * type, so the tree can be any depth.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Node of the protocol policy tree, with optional child nodes. */
public final class ProtocolPolicyNode {

    @SerializedName("id")
    @Nullable
    public String id;

    @SerializedName("title")
    @Nullable
    public String title;

    @SerializedName("type")
    @Nullable
    public String type;

    @SerializedName("url")
    @Nullable
    public String url;

    /**
     * Null when the JSON has no children member; otherwise, the list of sub-nodes.
     */
    @SerializedName("children")
    @Nullable
    public List<ProtocolPolicyNode> children;
}
