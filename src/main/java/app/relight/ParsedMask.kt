/*
 * Holds one parsed mask result: the boolean mask and active indices, class counts, map and
 * centroids, crop rect, optional error text, requested and used delegate names, and timings.
 */
package app.relight

import android.graphics.Rect

internal data class ParsedMask(
    val mask: BooleanArray,
    val activeLabel: String,
    val activePixels: Int,
    val skinPixels: Int,
    val facePixels: Int,
    val classCounts: IntArray,
    val classMap: ByteArray?,
    val classCentroids: Array<MaskCentroid?>,
    val activeIndices: IntArray,
    val crop: Rect,
    val error: String?,
    val delegateName: String,
    val requestedDelegateName: String,
    val inferenceElapsedMs: Long,
    val stageDurationsMs: LongArray,
) {
    /**
     * Uses the usual 31-multiplier chain, with contentHashCode for arrays so array fields hash by
     * their elements rather than identity.
     */
    override fun hashCode(): Int {
        var result = mask.contentHashCode()
        result = 31 * result + activeLabel.hashCode()
        result = 31 * result + activePixels
        result = 31 * result + skinPixels
        result = 31 * result + facePixels
        result = 31 * result + classCounts.contentHashCode()
        // A null classMap or error contributes 0 instead of throwing.
        result = 31 * result + (classMap?.contentHashCode() ?: 0)
        // contentHashCode here is shallow: each centroid adds its own hashCode, and null entries
        // add 0.
        result = 31 * result + classCentroids.contentHashCode()
        result = 31 * result + activeIndices.contentHashCode()
        result = 31 * result + crop.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + delegateName.hashCode()
        result = 31 * result + requestedDelegateName.hashCode()
        result = 31 * result + inferenceElapsedMs.hashCode()
        result = 31 * result + stageDurationsMs.contentHashCode()
        return result
    }
}
