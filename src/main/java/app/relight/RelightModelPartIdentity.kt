/*
 * Identifies one model file by name, byte size and a SHA-256 string.
 */
package app.relight

data class RelightModelPartIdentity(
    val fileName: String,
    val fileSizeBytes: Long,
    val sha256: String,
)
