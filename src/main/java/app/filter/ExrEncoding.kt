package app.filter

import android.util.Half
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Little-endian header pieces of an OpenEXR scanline file.
 */
object ExrEncoding {
    @JvmStatic
    fun writeInt(stream: OutputStream, value: Int) {
        stream.write(value and 0xFF)
        stream.write((value ushr 8) and 0xFF)
        stream.write((value ushr 16) and 0xFF)
        stream.write((value ushr 24) and 0xFF)
    }

    /**
     * One channel-list entry: the NUL-terminated channel name, pixel type HALF (1), pLinear 0 and
     * three reserved bytes, then x and y sampling of 1.
     */
    @JvmStatic
    fun writeString(stream: OutputStream, name: String) {
        stream.write(name.toByteArray(Charsets.US_ASCII))
        stream.write(0)
        writeInt(stream, 1)
        stream.write(ByteArray(4))
        writeInt(stream, 1)
        writeInt(stream, 1)
    }

    /** Attribute name and type, each NUL-terminated, then the value size and the value. */
    @JvmStatic
    fun writeAttribute(stream: OutputStream, name: String, type: String, value: ByteArray) {
        stream.write(name.toByteArray(Charsets.US_ASCII))
        stream.write(0)
        stream.write(type.toByteArray(Charsets.US_ASCII))
        stream.write(0)
        writeInt(stream, value.size)
        stream.write(value)
    }

    /** A box2i covering the whole image: (0, 0) to (width - 1, height - 1). */
    @JvmStatic
    fun encodeBox(width: Int, height: Int): ByteArray = ByteArrayOutputStream(16).apply {
        writeInt(this, 0)
        writeInt(this, 0)
        writeInt(this, width - 1)
        writeInt(this, height - 1)
    }.toByteArray()

    /**
     * One channel of an ARGB scanline as little-endian HALF values: ((pixel ushr shift) and 0xFF)
     * scaled to 0..1, two bytes a pixel into scanline, then scanline to stream.
     */
    @JvmStatic
    fun writeChannel(stream: OutputStream, pixels: IntArray, scanline: ByteArray, shift: Int) {
        for (x in pixels.indices) {
            val half = Half.toHalf(((pixels[x] ushr shift) and 0xFF) / 255f).toInt()
            scanline[x * 2] = (half and 0xFF).toByte()
            scanline[x * 2 + 1] = ((half ushr 8) and 0xFF).toByte()
        }
        stream.write(scanline)
    }
}
