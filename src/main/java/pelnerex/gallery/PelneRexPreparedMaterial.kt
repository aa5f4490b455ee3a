/*
 * Holds validated JPEG bytes with their hex SHA-256 and pixel size. equals and hashCode compare
 * the byte array by content, since the data-class defaults would compare array references.
 */
package pelnerex.gallery

data class PreparedMaterial(
    val jpegBytes: ByteArray,
    val sha256: String,
    val pixelWidth: Int,
    val pixelHeight: Int,
) {
    override fun equals(other: Any?): Boolean =
        this === other ||
            other is PreparedMaterial &&
            jpegBytes.contentEquals(other.jpegBytes) &&
            sha256 == other.sha256 &&
            pixelWidth == other.pixelWidth &&
            pixelHeight == other.pixelHeight

    override fun hashCode(): Int =
        31 * (31 * (31 * jpegBytes.contentHashCode() + sha256.hashCode()) + pixelWidth) + pixelHeight
}
