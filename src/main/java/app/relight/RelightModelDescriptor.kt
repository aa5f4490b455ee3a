/*
 * Identifies a model by chip, architecture, name and version, with its total size and file list.
 */
package app.relight

data class RelightModelDescriptor(
    val chipType: String,
    val inferArch: String,
    val modelName: String,
    val modelVersion: String,
    val versionCode: Long,
    val totalFileSizeBytes: Long,
    val files: List<RelightModelFile>,
)
