/*
 * Holds one rendered preview: its bitmap, full and thumbnail JPEG bytes, and metadata.
 */
package app.render

import android.graphics.Bitmap

data class CameraModeFilterPreviewResult(
    val bitmap: Bitmap,
    val modifiedJpgBytes: ByteArray,
    val thumbJpgBytes: ByteArray,
    val metadata: Map<String, Any?>
)
