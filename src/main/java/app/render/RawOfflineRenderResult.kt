/*
 * Carries everything an offline RAW render produces: the bitmap, encoded JPG and PNG bytes,
 * metadata, the input hash, the output name and the diagnostic stages. As a plain class with
 * hand-written equals, hashCode and toString, it compares and prints its three byte arrays by
 * content rather than by reference.
 */
package app.render

import android.graphics.Bitmap

class RawOfflineRenderResult(
    val bitmap: Bitmap,
    val modifiedJpgBytes: ByteArray,
    val thumbJpgBytes: ByteArray,
    val metadata: Map<String, Any?>,
    val inputSha256: String,
    val outputFilename: String,
    val displayProxyPngBytes: ByteArray,
    val diagnosticStages: List<RawRenderStage>
) {
    // Byte arrays are compared by content, as hashCode and toString use their contents.
    override fun equals(other: Any?): Boolean {
        // The same instance is equal at once, and any other type is not.
        if (this === other) return true
        if (other !is RawOfflineRenderResult) return false
        return bitmap == other.bitmap &&
            modifiedJpgBytes.contentEquals(other.modifiedJpgBytes) &&
            thumbJpgBytes.contentEquals(other.thumbJpgBytes) &&
            metadata == other.metadata &&
            inputSha256 == other.inputSha256 &&
            outputFilename == other.outputFilename &&
            displayProxyPngBytes.contentEquals(other.displayProxyPngBytes) &&
            diagnosticStages == other.diagnosticStages
    }

    /**
     * Folds every field in the order equals checks them, multiplying by 31 between steps, so
     * objects that equals accepts get the same hash.
     */
    override fun hashCode(): Int {
        return ((((((((bitmap.hashCode() * 31 + modifiedJpgBytes.contentHashCode()) * 31) +
            thumbJpgBytes.contentHashCode()) * 31) +
            metadata.hashCode()) * 31) +
            inputSha256.hashCode()) * 31 + outputFilename.hashCode()).let {
            (it * 31) + displayProxyPngBytes.contentHashCode()
        }.let { (it * 31) + diagnosticStages.hashCode() }
    }

    override fun toString(): String {
        // Prints each byte array in full, so the string grows with the image data.
        return "RawOfflineRenderResult(bitmap=$bitmap" +
            ", modifiedJpgBytes=${modifiedJpgBytes.contentToString()}" +
            ", thumbJpgBytes=${thumbJpgBytes.contentToString()}" +
            ", metadata=$metadata" +
            ", inputSha256=$inputSha256" +
            ", outputFilename=$outputFilename" +
            ", displayProxyPngBytes=${displayProxyPngBytes.contentToString()}" +
            ", diagnosticStages=$diagnosticStages)"
    }
}
