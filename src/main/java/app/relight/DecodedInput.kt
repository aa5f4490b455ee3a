package app.relight

import android.graphics.Bitmap

/**
 * Decoded bitmap with its resize metadata; the output transform defaults to NONE.
 */
data class DecodedInput(
    val bitmap: Bitmap,
    val meta: ResizeMeta,
    val outputTransform: OutputTransform = OutputTransform.NONE
)
