/*
 * Gson target for the legal policy list, with visibleAboutPolicies choosing which policies to show
 * and in what order. Policy entries come straight from JSON, so id, title and url may be null, and
 * numeric fields default to 0 when their keys are absent.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class CameraLegalPoliciesResponse {
    @SerializedName("schemaVersion")
    public int schemaVersion;

    @SerializedName("type")
    @Nullable
    public String type;

    @SerializedName("policies")
    @Nullable
    public List<Policy> policies;

    @SerializedName("configVersion")
    @Nullable
    public String configVersion;

    @SerializedName("ttlSeconds")
    public int ttlSeconds;

    @NonNull
    public List<Policy> visibleAboutPolicies() {
        // Returns an immutable empty list here but a new mutable ArrayList otherwise; the policies
        // field itself is never reordered.
        if (policies == null || policies.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<Policy> result = new ArrayList<>();
        for (Policy policy : policies) {
            if (policy != null && policy.showInAbout && policy.isHttpsLink()) {
                result.add(policy);
            }
        }
        result.sort(new Comparator<Policy>() {
            @Override
            public int compare(Policy left, Policy right) {
                // Sorts by displayOrder, then by id with null treated as empty. Orders 2, 1, 1
                // with ids b, c, a come out as ids a, c, b.
                int order = Integer.compare(left.displayOrder, right.displayOrder);
                if (order != 0) {
                    return order;
                }
                return safeString(left.id).compareTo(safeString(right.id));
            }
        });
        return result;
    }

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

        @SerializedName("versionNo")
        public int versionNo;

        @SerializedName("showInAbout")
        public boolean showInAbout;

        @SerializedName("displayOrder")
        public int displayOrder;

        public boolean isHttpsLink() {
            if (url == null) {
                return false;
            }
            return url.toLowerCase(Locale.ROOT).startsWith("https://");
        }
    }

    @NonNull
    private static String safeString(@Nullable String value) {
        return value == null ? "" : value;
    }

    public CameraLegalPoliciesResponse() {
    }
}
