/*
 * An RGB float image stored as three values per pixel.
 */
package app.codec

data class LinearRawBitmap(
    val width: Int,
    val height: Int,
    val pixels: FloatArray,
) {
    /**
     * A 4×2 image needs exactly 24 values; any other count throws IllegalArgumentException.
     */
    init {
        require(pixels.size == width * height * 3) { "LinearRawBitmap pixels must contain width * height * 3 values." }
    }
}
