/*
 * Converts encoded PNG bytes to Display P3 when that is the requested target. It decodes the
 * bytes, draws them onto a bitmap tagged Display P3 and re-encodes that bitmap as PNG; otherwise
 * the input bytes come back unchanged.
 */
package app.relight

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorSpace
import java.io.ByteArrayOutputStream

object ColorSpaces2 {
    val srgbSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
    val displayP3Space: ColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)

    /**
     * A null space yields false; a space matches either by the Display P3 id or by a name
     * containing "Display P3", ignoring case.
     */
    fun isDisplayP3(space: ColorSpace?): Boolean =
        space != null && (
            space.id == displayP3Space.id ||
                space.name?.contains("Display P3", ignoreCase = true) == true
            )

    /**
     * Re-encodes the PNG into Display P3 when that is the target and the decoded image is not
     * already Display P3; otherwise the input bytes are returned unchanged.
     */
    fun convertPngToDisplayP3(encodedBytes: ByteArray, targetColorSpace: ColorSpace): ByteArray {
        // Any other target, such as sRGB, returns the input untouched without decoding.
        if (targetColorSpace.id != displayP3Space.id) return encodedBytes

        val decoded = BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.size)
            ?: throw IllegalArgumentException("decode relight PNG for color conversion failed")
        try {
            if (isDisplayP3(decoded.colorSpace)) return encodedBytes

            // Drawing onto this Display P3-backed canvas converts pixels from the decoded image's
            // color space.
            val output = Bitmap.createBitmap(
                decoded.width,
                decoded.height,
                Bitmap.Config.ARGB_8888,
                decoded.hasAlpha(),
                displayP3Space,
            )
            try {
                Canvas(output).apply {
                    drawBitmap(decoded, 0f, 0f, null)
                }
                ByteArrayOutputStream().use { stream ->
                    check(output.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        "Display P3 relight PNG encode failed"
                    }
                    // Returning here still runs both finally blocks, so both bitmaps are recycled
                    // after the bytes are copied out.
                    return stream.toByteArray()
                }
            } finally {
                output.recycle()
            }
        } finally {
            decoded.recycle()
        }
    }
}
