/*
 * Gson target for a feedback submission result: a numeric feedbackId that stays 0 when absent,
 * plus nullable submit time, echoed contact info and image URL list.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class CameraFeedbackSubmissionResponse {
    @SerializedName("feedbackId")
    public int feedbackId;

    @SerializedName("submitTime")
    @Nullable
    public String submitTime;

    @SerializedName("contactInfo")
    @Nullable
    public String contactInfo;

    @SerializedName("imageUrls")
    @Nullable
    public List<String> imageUrls;

    public CameraFeedbackSubmissionResponse() {
    }
}
