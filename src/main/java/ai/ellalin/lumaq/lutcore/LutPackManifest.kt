/*
 * Holds a LUT pack manifest mapped by Gson, with schema, pack and protocol versions and the list
 * of resource entries.
 */
package ai.ellalin.lumaq.lutcore

import com.google.gson.annotations.SerializedName

data class LutPackManifest(
    @SerializedName("schemaVersion") val schemaVersion: Int,
    @SerializedName("packVersion") val packVersion: String,
    @SerializedName("protocolVersion") val protocolVersion: Int,
    @SerializedName("resources") val resources: List<LutPackResource>,
)
