/*
 * Holds a processed bitmap, optional encoded photo bytes and metadata, with equality written by
 * hand because arrays otherwise compare by reference.
 */
package app.render

import android.graphics.Bitmap

class PostProcessResult(
    val bitmap: Bitmap,
    val encodedPhotoData: ByteArray? = null,
    val metadata: Map<String, Any?>,
) {
    /**
     * contentEquals and contentHashCode are Kotlin's null-accepting extensions, so two results
     * without encoded bytes are equal when bitmap and metadata match.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is PostProcessResult && bitmap == other.bitmap && encodedPhotoData.contentEquals(other.encodedPhotoData) && metadata == other.metadata

    override fun hashCode(): Int =
        31 * (31 * bitmap.hashCode() + encodedPhotoData.contentHashCode()) + metadata.hashCode()

    override fun toString(): String =
        "CameraPostProcessResult(bitmap=$bitmap, encodedPhotoData=${encodedPhotoData.contentToString()}, metadata=$metadata)"
}
