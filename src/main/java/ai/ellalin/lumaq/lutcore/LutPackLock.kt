/*
 * Holds a LUT pack lock record mapped by Gson, with schema and pack versions, a manifest SHA-256
 * string and a source.
 */
package ai.ellalin.lumaq.lutcore

import com.google.gson.annotations.SerializedName

data class LutPackLock(
    @SerializedName("schemaVersion") val schemaVersion: Int,
    @SerializedName("packVersion") val packVersion: String,
    @SerializedName("manifestSha256") val manifestSha256: String,
    @SerializedName("source") val source: String,
)
