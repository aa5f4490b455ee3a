/*
 * Names a model's infer architecture, plus name, byte size and SHA-256 for its model and metadata
 * files.
 */
package app.relight

internal data class ModelSpec(
    val inferArch: String,
    val modelFileName: String,
    val modelFileSizeBytes: Long,
    val modelSha256: String,
    val metadataFileName: String,
    val metadataFileSizeBytes: Long,
    val metadataSha256: String,
)
