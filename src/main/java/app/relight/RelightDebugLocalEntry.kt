/*
 * Records one scanned debug material: its ids, scan time, preset hash, optional compare context,
 * source file and root directory.
 */
package app.relight

import java.io.File
import java.time.Instant

data class RelightDebugLocalEntry(
    val materialId: String,
    val materialRevision: String,
    val shareId: String,
    @JvmField val scannedAt: Instant,
    val presetSha256: String,
    val compareContext: RelightDebugCompareContext?,
    val sourceFile: File,
    val root: File,
)
