/*
 * Request body for style feature matching on one image. The JSON names are snake_case, unlike the
 * camelCase names in SimilarImageMatchRequest.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** Style feature match request for one image. */
public final class StyleFeatureMatchRequest {
    /**
     * Sent as "oss_path", not "ossPath".
     */
    @SerializedName("oss_path")
    @NonNull
    final String ossPath;
    /**
     * Boxed so it can be null; with Gson's default settings, a null field is left out of the JSON.
     */
    @SerializedName("confidence_history_id")
    @Nullable
    final Integer confidenceHistoryId;
    /**
     * A boxed Double, stored without any range check.
     */
    @SerializedName("top_p")
    @Nullable
    final Double topP;

    public StyleFeatureMatchRequest(@NonNull String ossPath,
                                    @Nullable Integer confidenceHistoryId,
                                    @Nullable Double topP) {
        this.ossPath = ossPath;
        this.confidenceHistoryId = confidenceHistoryId;
        this.topP = topP;
    }
}
