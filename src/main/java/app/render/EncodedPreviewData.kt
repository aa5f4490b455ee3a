/*
 * Holds preview bytes and an elapsed time, with equality based on the array contents.
 */
package app.render

data class EncodedPreviewData(
    val bytes: ByteArray,
    val elapsedMs: Double,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncodedPreviewData) return false
        // Double.compareTo treats NaN as equal to NaN, which agrees with Double.hashCode.
        return bytes.contentEquals(other.bytes) && elapsedMs.compareTo(other.elapsedMs) == 0
    }

    override fun hashCode(): Int = 31 * bytes.contentHashCode() + elapsedMs.hashCode()
}
