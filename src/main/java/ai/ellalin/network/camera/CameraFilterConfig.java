/*
 * Holds one filter entry that Gson fills from the keys named in each @SerializedName. Text and
 * list fields stay null when absent, while the boolean fields default to false and the int fields
 * to 0. Nothing here validates the entry or orders entries by filterSort or versionNo.
 */
package ai.ellalin.network.camera;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class CameraFilterConfig {
    @SerializedName("filterId")
    @Nullable
    public String filterId;

    @SerializedName("filterName")
    @Nullable
    public String filterName;

    @SerializedName("filterNameEn")
    @Nullable
    public String filterNameEn;

    @SerializedName("filterCategory")
    @Nullable
    public String filterCategory;

    @SerializedName("filterIsEnabled")
    public boolean filterIsEnabled;

    @SerializedName("filterDescription")
    @Nullable
    public String filterDescription;

    @SerializedName("filterTags")
    @Nullable
    public List<String> filterTags;

    @SerializedName("filterSampleImages")
    @Nullable
    public List<String> filterSampleImages;

    @SerializedName("filterIcon")
    @Nullable
    public String filterIcon;

    @SerializedName("filterSort")
    public int filterSort;

    @SerializedName("versionNo")
    public int versionNo;

    @SerializedName("filterAllowImport")
    public boolean filterAllowImport;

    public CameraFilterConfig() {
    }
}
