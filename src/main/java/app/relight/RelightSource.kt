/*
 * Describes one input image by its file, role, MIME type and size.
 */
package app.relight

import java.io.File

data class RelightSource(
    val file: File,
    val role: FileRole,
    val mimeType: String,
    val size: RelightImageSize,
)
