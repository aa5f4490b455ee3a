/*
 * Describes one LUT pack resource as Gson maps it. The entry carries identity fields, a numeric
 * version, role and sampler, its path, and two SHA-256 strings: one for the file and one labelled
 * canonical.
 */
package ai.ellalin.lumaq.lutcore

import com.google.gson.annotations.SerializedName

data class LutPackResource(
    @SerializedName("resourceKey") val resourceKey: String,
    @SerializedName("uuid") val uuid: String,
    @SerializedName("resourceVersion") val resourceVersion: Long,
    @SerializedName("role") val role: String,
    @SerializedName("sampler") val sampler: String,
    @SerializedName("fileSha256") val fileSha256: String,
    @SerializedName("canonicalSha256") val canonicalSha256: String,
    @SerializedName("path") val path: String,
)
