/*
 * Holds a parsed LUT as packed RGB floats alongside its source ARGB pixels.
 */
package app.render

data class HaldLut(
    val data: FloatArray,
    val size: Int = 64,
    val pixels: IntArray,
    val width: Int,
    val height: Int
)
