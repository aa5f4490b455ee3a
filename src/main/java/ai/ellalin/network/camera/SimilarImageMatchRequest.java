/*
 * Request body asking for matches to one stored image, with the number of results to return.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/** Similar-image match request for one image. */
public final class SimilarImageMatchRequest {
    @SerializedName("ossPath")
    @NonNull
    final String ossPath;
    /**
     * Stored unchecked, so zero or a negative value is sent as is.
     */
    @SerializedName("topN")
    final int topN;

    public SimilarImageMatchRequest(@NonNull String ossPath, int topN) {
        this.ossPath = ossPath;
        this.topN = topN;
    }
}
