package lut

/** The two images a colour-matching LUT maps between, as pixel bytes with their sizes. */
class ColorMatchInput(
    val sourceData: ByteArray,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val targetData: ByteArray,
    val targetWidth: Int,
    val targetHeight: Int,
)
