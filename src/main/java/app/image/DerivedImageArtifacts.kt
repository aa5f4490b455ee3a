package app.image

/**
 * Byte outputs of a derived image: optional creative JSON, optional modified JPEG,
 * and the thumbnail JPEG.
 */
data class DerivedImageArtifacts(
    val creativeV2JsonBytes: ByteArray?,
    val modifiedJpegBytes: ByteArray?,
    val thumbnailJpegBytes: ByteArray,
)
