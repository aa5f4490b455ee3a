/*
 * Accepts a relight export as a base64 PNG data URL, checks that the decoded bytes form a
 * structurally complete PNG, and writes them to the gallery under a generated name. Validation
 * runs first, and every validation failure throws IllegalArgumentException before anything is
 * written. The chunk walk reads lengths and dimensions through readUInt32. The context constructor
 * uses the system clock, while the other constructor takes both the writer and the clock from the
 * caller.
 */
package app.relight

import android.content.Context
import app.camera3.ImageSaver
import java.io.IOException
import java.util.Base64

/**
 * Validates a preset relight export given as a PNG data URL and saves it to the gallery.
 */
class PresetExporter {
    companion object {
        @JvmField
        val PNG_SIGNATURE = byteArrayOf()

        // Reads a big-endian unsigned 32-bit value, or null when it does not fit in [bytes].
        @JvmStatic
        fun readUInt32(offset: Int, bytes: ByteArray): Long? {
            // Checking offset + 4 against the size keeps all four reads in range; e.g. offset 17
            // on a 20-byte array returns null.
            if (offset < 0 || offset + 4 > bytes.size) return null
            return (
                (bytes[offset].toLong() and 0xffL shl 24) or
                    (bytes[offset + 1].toLong() and 0xffL shl 16) or
                    (bytes[offset + 2].toLong() and 0xffL shl 8) or
                    (bytes[offset + 3].toLong() and 0xffL))
        }
    }

    /**
     * Chunk lengths above the signed 32-bit maximum are rejected before any end offset is computed
     * from them.
     */
    private val MAX_PNG_CHUNK_BYTES = 0x7fff_ffffL

    /**
     * Declared as Any and cast back to PresetPngWriter when saving, so a different type here fails
     * only at save time.
     */
    val writer: Any
    /**
     * Must be a no-argument function returning a Number; savePngFromDataUrl casts and invokes it
     * to stamp the file name.
     */
    val epochMillis: Function<*>

    constructor(context: Context) {
        writer = PresetPngWriter(context)
        epochMillis = { System.currentTimeMillis() }
    }

    constructor(pngWriter: PresetPngWriter, renderer: Function<*>) {
        writer = pngWriter
        epochMillis = renderer
    }

    @Throws(IOException::class)
    fun savePngFromDataUrl(dataUrl: String, materialId: String): String {
        // Without a comma, or with one at index 0, the prefix is empty and the require below
        // throws IllegalArgumentException; the prefix match ignores case.
        val dataUrlSeparator = dataUrl.indexOf(',')
        val prefix = if (dataUrlSeparator > 0) dataUrl.substring(0, dataUrlSeparator) else ""
        require(prefix.equals("data:image/png;base64", ignoreCase = true)) {
            "preset relight export requires a PNG data URL"
        }
        val bytes = try {
            // The MIME decoder skips characters outside the base64 alphabet, such as line breaks;
            // any decoding error is rewrapped so callers see a single exception type.
            Base64.getMimeDecoder().decode(dataUrl.substring(dataUrlSeparator + 1))
        } catch (cause: Throwable) {
            throw IllegalArgumentException("preset relight export contains invalid Base64", cause)
        }

        // Twenty bytes is the smallest size that fits the 8-byte signature plus one 12-byte chunk
        // frame.
        if (
            bytes.size < 20 ||
                !bytes.copyOfRange(0, 8).contentEquals(PNG_SIGNATURE)
        ) {
            throw IllegalArgumentException("preset relight export is not a valid PNG")
        }

        // Walks the chunk list: the first chunk must be a 13-byte header with non-zero
        // dimensions, and the data must end exactly after an empty terminating chunk.
        var offset = 8
        var hasIhdr = false
        var chunkLength = 0L
        var foundIend = false
        while (!foundIend) {
            // Each chunk frame has 4 length bytes, 4 type bytes and 4 CRC bytes around its data,
            // so 12 bytes must remain before the length is read.
            val chunkHeaderEnd = offset + 12
            if (chunkHeaderEnd > bytes.size) {
                throw IllegalArgumentException("preset relight export is not a valid PNG")
            }
            val length = readUInt32(offset, bytes)
            if (length == null || length > MAX_PNG_CHUNK_BYTES) {
                throw IllegalArgumentException("preset relight export is not a valid PNG")
            }
            chunkLength = length
            // Computed as a Long so that a large length cannot overflow; e.g. a 13-byte chunk at
            // offset 8 ends at 33, which becomes the next offset.
            val chunkEnd = offset.toLong() + 12L + length
            if (chunkEnd > bytes.size) {
                throw IllegalArgumentException("preset relight export is not a valid PNG")
            }
            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            if (!hasIhdr) {
                if (type != "" || length != 13L) {
                    throw IllegalArgumentException("preset relight export is not a valid PNG")
                }
                val width = readUInt32(offset + 8, bytes)
                    ?: throw IllegalArgumentException("preset relight export is not a valid PNG")
                // Height follows width, 12 bytes into the chunk, which is exactly where
                // chunkHeaderEnd points.
                val height = readUInt32(chunkHeaderEnd, bytes)
                    ?: throw IllegalArgumentException("preset relight export is not a valid PNG")
                if (width == 0L || height == 0L) {
                    throw IllegalArgumentException("preset relight export is not a valid PNG")
                }
                hasIhdr = true
            }
            // The loop stops at the first IEND, and chunkLength then holds that chunk's length for
            // the final check.
            foundIend = type == "IEND"
            offset = chunkEnd.toInt()
        }
        // Trailing bytes after IEND change offset, and an IEND carrying data changes chunkLength;
        // either one fails here.
        if (!hasIhdr || chunkLength != 0L || offset != bytes.size) {
            throw IllegalArgumentException("preset relight export is not a valid PNG")
        }

        val pngWriter = writer as PresetPngWriter
        @Suppress("UNCHECKED_CAST")
        val saveNowMs = ((epochMillis as () -> Any?).invoke() as Number).toLong()
        // Every character other than a letter, digit, '-' or '_' becomes '_', and the result is
        // cut to 64 characters; e.g. "oak wood/2" becomes "oak_wood_2". Letters outside ASCII pass
        // through unchanged.
        val safeMaterialId =
            materialId.map { ch -> if (ch.isLetterOrDigit() || ch == '-' || ch == '_') ch else '_' }
                .joinToString("")
                .take(64)
                .ifBlank { "material" }
        val displayName = buildString {
            append("weiglow_")
            append(safeMaterialId)
            append('_')
            append(saveNowMs)
            append(".png")
        }
        val applicationContext = pngWriter.context.applicationContext
        return ImageSaver.writeEncodedPngToGallery(applicationContext, bytes, displayName).toString()
    }
}
