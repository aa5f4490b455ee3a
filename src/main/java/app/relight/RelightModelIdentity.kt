/*
 * Identifies a relight model by chip type, inference architecture, name and version code.
 */
package app.relight

data class RelightModelIdentity(
    val chipType: String,
    val inferArch: String,
    val modelName: String,
    val versionCode: Long,
)
