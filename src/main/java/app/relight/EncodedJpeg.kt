/*
 * Holds one encoded JPEG's bytes with its input, source and output dimensions and optional PNG or
 * creative byte variants.
 */
package app.relight

data class EncodedJpeg(
    val bytes: ByteArray,
    val inputWidth: Int,
    val inputHeight: Int,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val outputWidth: Int,
    val outputHeight: Int,
    val systemAlbumPngBytes: ByteArray?,
    val undecoratedCreativeBytes: ByteArray?,
)
