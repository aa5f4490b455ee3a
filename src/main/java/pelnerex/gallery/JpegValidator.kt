/*
 * Checks that a byte array holds exactly one complete JPEG by walking its marker segments up to
 * the end-of-image marker. It then uses BitmapFactory to confirm the data is image/jpeg, sized
 * 1..12000 pixels on each side, and fully decodable. On success it returns the bytes with their
 * dimensions and a lowercase hex SHA-256. Every rejection throws IllegalArgumentException with a
 * short reason code, which MaterialLoader later matches by substring.
 */
package pelnerex.gallery

import android.graphics.BitmapFactory
import java.security.MessageDigest

internal object JpegValidator {
    /**
     * Size limit of 20 MiB (20 × 1024 × 1024 bytes); checkSize also rejects empty input.
     */
    private const val maxOriginalBytes = 20_971_520

    fun prepare(bytes: ByteArray): PreparedMaterial {
        checkSize(bytes)
        // The data must start with the start-of-image bytes FF D8, so the walk begins at offset 2.
        require(bytes.size >= 4 && bytes[0].toInt() and 0xff == 0xff && bytes[1].toInt() and 0xff == 0xd8) { "original_not_single_jpeg" }
        var index = 2
        var sawScan = false
        // Walks the marker segments; the data must end exactly at the first end-of-image marker.
        while (index < bytes.size) {
            // Inside scan data, non-FF bytes are entropy-coded data and are skipped one at a time;
            // outside a scan they end the walk as malformed.
            if (bytes[index].toInt() and 0xff != 0xff) {
                if (sawScan) {
                    index++
                    continue
                }
                break
            }
            // Runs of FF fill bytes before a marker code are skipped.
            while (index < bytes.size && bytes[index].toInt() and 0xff == 0xff) {
                index++
            }
            if (index >= bytes.size) {
                break
            }
            val marker = bytes[index].toInt() and 0xff
            index++
            if (!sawScan || marker != 0x00) {
                if (marker == 0xd9) {
                    // Any bytes after the first end-of-image marker, such as an appended second
                    // image, are rejected.
                    require(index == bytes.size) { "original_not_single_jpeg" }
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // This bounds-only decode reads the header without allocating pixels, so size
                    // limits apply before the full decode.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    require(bounds.outMimeType == "image/jpeg") { "original_not_jpeg" }
                    require(bounds.outWidth in 1..12_000 && bounds.outHeight in 1..12_000) { "original_dimensions_invalid" }
                    val decoded = try {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    } catch (e: OutOfMemoryError) {
                        // Running out of memory is turned into an argument error, so callers only
                        // ever handle IllegalArgumentException.
                        throw IllegalArgumentException("original_decode_oom", e)
                    } ?: throw IllegalArgumentException("original_decode_failed")
                    try {
                        require(decoded.width == bounds.outWidth && decoded.height == bounds.outHeight) { "original_decode_dimensions" }
                    } finally {
                        // The bitmap is freed at once; only the checked dimensions are kept.
                        decoded.recycle()
                    }
                    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                    return PreparedMaterial(
                        pixelWidth = bounds.outWidth,
                        pixelHeight = bounds.outHeight,
                        jpegBytes = bytes,
                        sha256 = digest.joinToString("") { "%02x".format(it) },
                    )
                }
                // A second start-of-image before end-of-image means an embedded image, which is
                // rejected.
                if (marker == 0xd8) {
                    break
                }
                // Restart and TEM markers carry no length; restarts are only valid inside scan data.
                if (marker in 0xd0..0xd7 || marker == 0x01) {
                    if (!sawScan && marker in 0xd0..0xd7) {
                        break
                    }
                    continue
                }
                if (index + 2 > bytes.size) {
                    break
                }
                // The big-endian length counts its own two bytes, so values under 2 are invalid.
                // For example, bytes 00 10 give 16, which moves index 16 bytes past the length
                // field.
                val length = ((bytes[index].toInt() and 0xff) shl 8) or (bytes[index + 1].toInt() and 0xff)
                if (length < 2 || index + length > bytes.size) {
                    break
                }
                // Only an SOS segment (DA) starts scan data; any other segment ends it.
                sawScan = marker == 0xda
                index += length
            }
        }
        // Reached when the walk stops early or runs out of bytes before end-of-image.
        throw IllegalArgumentException("original_not_single_jpeg")
    }

    fun checkSize(bytes: ByteArray) {
        require(bytes.isNotEmpty() && bytes.size <= maxOriginalBytes) { "original_size_invalid" }
    }
}
