/*
 * Holds a processed photo bitmap, optional encoded bytes and its metadata.
 */
package app.render

import android.graphics.Bitmap

data class RawCaptureProcessedPhoto(
    val bitmap: Bitmap,
    val encodedPhotoData: ByteArray? = null,
    val metadata: Map<String, Any?>,
)
