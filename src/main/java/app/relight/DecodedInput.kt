/*
 * Carries a decoded bitmap with its resize metadata and an output transform, which defaults to
 * NONE.
 */
package app.relight

import android.graphics.Bitmap

data class DecodedInput(
    @JvmField val bitmap: Bitmap,
    @JvmField val meta: ResizeMeta,
    @JvmField val outputTransform: OutputTransform = OutputTransform.NONE
)
