/*
 * Turns a half-float RGBA bitmap into an sRGB ARGB_8888 bitmap. It unpacks the pixels into a
 * linear float RGB array, then mutates that same array in place through optional white balance,
 * color correction and tone curve steps, in that order. Finally it encodes each channel with the
 * sRGB transfer curve. Every loop relies on the array holding three floats per pixel in R, G, B
 * order.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.util.Half
import app.codec.LinearRawBitmap
import app.codec.RawCaptureMetadata
import app.codec.RawProcessingContext
import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2
import app.imaging.ImageUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.floor

object ColorPipeline {
    fun processHalfFloatBitmap(
        bitmap: Bitmap,
        context: RawProcessingContext,
    ): Bitmap {
        // Bitmaps in any other config skip processing and come back as an ARGB_8888 copy.
        if (bitmap.config != Bitmap.Config.RGBA_F16) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false)
        }

        val width = bitmap.width
        val height = bitmap.height
        val halfBuffer = ByteBuffer.allocate(bitmap.byteCount).order(ByteOrder.nativeOrder())
        bitmap.copyPixelsToBuffer(halfBuffer)
        // Copying leaves the buffer position at the end, and asShortBuffer only sees the remaining
        // bytes, so the rewind is required.
        halfBuffer.rewind()
        val halfShorts = halfBuffer.asShortBuffer()

        val linearPixels = FloatArray(width * height * 3)
        var pixelIndex = 0
        repeat(width * height) {
            linearPixels[pixelIndex++] = Half.toFloat(halfShorts.get())
            linearPixels[pixelIndex++] = Half.toFloat(halfShorts.get())
            linearPixels[pixelIndex++] = Half.toFloat(halfShorts.get())
            // The fourth half of each pixel, alpha, is read only to advance the buffer and is
            // dropped.
            halfShorts.get()
        }

        val linearBitmap =
            applyProcessing(
                bitmap = LinearRawBitmap(width = width, height = height, pixels = linearPixels),
                context = context,
            )
        val pixelsArgb = toArgbPixels(linearBitmap)
        return Bitmap
            .createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .apply {
                setColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                setPixels(pixelsArgb, 0, width, 0, 0, width, height)
            }
    }

    fun applyProcessing(
        bitmap: LinearRawBitmap,
        context: RawProcessingContext,
    ): LinearRawBitmap {
        // Without a frame set or a first frame, default metadata supplies the gains and matrices.
        val metadata = context.frameSet?.frames?.getOrNull(0)?.metadata ?: RawCaptureMetadata()
        if (context.wbEnabled) {
            applyWhiteBalance(
                bitmap,
                metadata.computeEffectiveGains(),
            )
        }
        if (context.ccmEnabled) {
            // The forward matrix is used only if it has at least nine entries and some entry
            // differs from identity by more than 1e-6; otherwise the color correction matrix is
            // used.
            val matrix = metadata.forwardMatrix.takeIf { it.size >= 9 && (0 until 9).any { i -> abs(it[i] - RawCaptureMetadata.IDENTITY_MATRIX[i]) > 0.000001f } } ?: metadata.colorCorrectionMatrix
            applyColorCorrection(bitmap, matrix)
        }
        if (context.toneCurveEnabled) {
            applyToneCurve(bitmap, context.toneCurve)
        }
        return bitmap
    }

    private fun applyWhiteBalance(
        bitmap: LinearRawBitmap,
        rggbGains: FloatArray,
    ) {
        require(rggbGains.size >= 4) {
            "RGGB gains must contain 4 values."
        }
        val gainR = ImageUtils.sanitizePositive(rggbGains[0])
        // Green averages the two RGGB green gains, so positive gains 2.0, 1.0, 1.2, 1.5 give R
        // 2.0, G 1.1, B 1.5.
        val gainG = (ImageUtils.sanitizePositive(rggbGains[1]) + ImageUtils.sanitizePositive(rggbGains[2])) * 0.5f
        val gainB = ImageUtils.sanitizePositive(rggbGains[3])
        // The combined RGB gains are sanitized once more before they are applied.
        val scaleR = ImageUtils.sanitizePositive(gainR)
        val scaleG = ImageUtils.sanitizePositive(gainG)
        val scaleB = ImageUtils.sanitizePositive(gainB)
        var index = 0
        while (index < bitmap.pixels.size) {
            bitmap.pixels[index] *= scaleR
            bitmap.pixels[index + 1] *= scaleG
            bitmap.pixels[index + 2] *= scaleB
            index += 3
        }
    }

    private fun applyColorCorrection(
        bitmap: LinearRawBitmap,
        matrix: FloatArray,
    ) {
        require(matrix.size >= 9) {
            "Color correction matrix must contain 9 values."
        }
        var index = 0
        while (index < bitmap.pixels.size) {
            val r = bitmap.pixels[index]
            val g = bitmap.pixels[index + 1]
            val b = bitmap.pixels[index + 2]
            // r, g and b are read before any write, so all three outputs use the original values;
            // each matrix row produces one output channel.
            bitmap.pixels[index] = matrix[0] * r + matrix[1] * g + matrix[2] * b
            bitmap.pixels[index + 1] = matrix[3] * r + matrix[4] * g + matrix[5] * b
            bitmap.pixels[index + 2] = matrix[6] * r + matrix[7] * g + matrix[8] * b
            index += 3
        }
    }

    private fun applyToneCurve(
        bitmap: LinearRawBitmap,
        toneCurve: FloatArray?,
    ) {
        // A null curve becomes a 256-point identity ramp from 0 to 1.
        val curve = toneCurve ?: FloatArray(256) { index -> index.toFloat() / 255f }
        require(curve.size >= 2) {
            "Tone curve must contain at least 2 points."
        }
        for (index in bitmap.pixels.indices) {
            // Values are clamped to 0..1 and scaled to curve positions. With 256 points, 0.5 gives
            // x 127.5, left 127, right 128 and t 0.5, while 1.0 gives left and right both 255.
            val x = bitmap.pixels[index].coerceIn(0f, 1f) * (curve.size - 1)
            val left = floor(x.toDouble()).toInt().coerceIn(0, curve.lastIndex)
            val right = (left + 1).coerceAtMost(curve.lastIndex)
            val t = x - left
            bitmap.pixels[index] = a_2.w(curve[right], curve[left], t, curve[left])
        }
    }

    fun toArgbPixels(bitmap: LinearRawBitmap): IntArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        var pixelIndex = 0
        var rgbIndex = 0
        while (rgbIndex < bitmap.pixels.size) {
            val r = linearToSrgbByte(bitmap.pixels[rgbIndex++])
            val g = linearToSrgbByte(bitmap.pixels[rgbIndex++])
            val b = linearToSrgbByte(bitmap.pixels[rgbIndex++])
            // Alpha is fixed at 255, so r 255, g 128, b 0 packs to 0xFFFF8000.
            pixels[pixelIndex++] =
                (r shl 16) or 0xff000000.toInt() or
                    (g shl 8) or b
        }
        return pixels
    }

    fun linearToSrgbByte(value: Float): Int {
        val clamped = value.coerceIn(0f, 1f)
        val encoded =
            when {
                // Below 0.0031308 the sRGB curve is linear; above it a 1/2.4 power is used, so 0.5
                // encodes to about 0.7354 and rounds to byte 188.
                clamped <= 0.0031308f ->
                    clamped * 12.92f

                else ->
                    Math.pow(clamped.toDouble(), 0.4166666666666667).toFloat() *
                        1.055f - 0.055f
            }
        return Math.round(encoded * 255).coerceIn(0, 255)
    }
}
