/*
 * Holds a bitmap and its metadata; closing recycles the bitmap once and clears the reference, so
 * later closes do nothing.
 */
package app.codec

import android.graphics.Bitmap
import java.io.Closeable

class BitmapHolder(
    bitmap: Bitmap,
    val metadata: Map<String, Any?>,
) : Closeable {
    var bitmap: Bitmap? = bitmap

    override fun close() {
        bitmap?.takeIf { !it.isRecycled }?.recycle()
        bitmap = null
    }
}
