/*
 * Bundles derived bytes: a required thumbnail, with optional creative JSON and modified JPEG.
 */
package app.image

data class DerivedAssetCommit(
    val creativeV2Json: ByteArray?,
    val modifiedJpeg: ByteArray?,
    val thumbnailJpeg: ByteArray,
)
