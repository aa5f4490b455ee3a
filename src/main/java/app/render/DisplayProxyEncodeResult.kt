/*
 * Pairs PNG bytes with an elapsed time in milliseconds.
 */
package app.render

data class DisplayProxyEncodeResult(
    val pngBytes: ByteArray,
    val elapsedMs: Long,
)
