/*
 * Holds one model file's role, name, size, SHA-256 and expiring download URL.
 */
package app.relight

data class RelightModelFile(
    val fileRole: String,
    val fileName: String,
    val fileSizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
    val downloadUrlExpiresAt: Long,
)
