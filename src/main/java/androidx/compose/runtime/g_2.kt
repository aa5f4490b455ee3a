package androidx.compose.runtime

import kotlin.math.pow

/**
 * The row-band work of the face-parse luminance conversion: for rows [start, end) of an ARGB
 * image `width` pixels wide, writes each pixel's linear Rec. 709 luminance (sRGB decoded to
 * linear light, then 0.2126 R + 0.7152 G + 0.0722 B, in 0..1) to `out` at the same index.
 * Bands never overlap, so several run at once on one output array (app.camera.CallbackTask).
 */
class g_2(
    @JvmField val width: Int,
    @JvmField val pixels: IntArray,
    @JvmField val out: FloatArray,
) : (Int, Int) -> Unit {

    override fun invoke(start: Int, end: Int) {
        for (row in start until end) {
            val base = row * width
            for (x in 0 until width) {
                val argb = pixels[base + x]
                val r = LINEAR[(argb shr 16) and 0xFF]
                val g = LINEAR[(argb shr 8) and 0xFF]
                val b = LINEAR[argb and 0xFF]
                out[base + x] = 0.2126f * r + 0.7152f * g + 0.0722f * b
            }
        }
    }

    companion object {
        /** sRGB 8-bit code value to linear light. */
        private val LINEAR = FloatArray(256) { i ->
            val c = i / 255.0
            (if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)).toFloat()
        }
    }
}
