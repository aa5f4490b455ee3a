/*
 * Turns a bitmap into a palette histogram: it ensures OpenCV is loaded, shrinks the image to at
 * most 640 pixels on its longest edge, converts it to Lab and assigns each sampled, clearly
 * colored pixel to the nearest RgbColor. The counts go through buildAnalysis, which can also be
 * called directly. OpenCV availability is shared across calls through OpenCvRuntime.
 */
package app.collage

import android.graphics.Bitmap
import app.support.OpenCvRuntime
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.roundToInt

internal object PaletteAnalyzer {
    private val rgbToLinear = DoubleArray(256) { index ->
        val value = index / 255.0
        if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Rejects arrays whose length differs from the number of RgbColor entries or that hold a
     * negative count. Ties in topThree go to the lower ordinal: counts [5, 9, 9, 0] give ordinals
     * 1, 2, 0.
     */
    fun buildAnalysis(counts: IntArray): StarCollagePaletteAnalysis {
        require(counts.size == RgbColor.entries.size)
        require(counts.all { it >= 0 })
        val total = counts.sum()
        val proportions = if (total > 0) {
            DoubleArray(counts.size) { index -> counts[index] / total.toDouble() }
        } else {
            // With nothing counted every color gets an equal share, so the proportions still sum
            // to 1.
            DoubleArray(counts.size) { 1.0 / counts.size }
        }
        return StarCollagePaletteAnalysis(
            counts = counts,
            proportions = proportions,
            topThree = RgbColor.entries
                .sortedWith(
                    compareByDescending<RgbColor> { counts[it.ordinal] }
                        .thenBy { it.ordinal }
                )
                .take(3)
        )
    }

    fun analyzeBitmap(source: Bitmap, samplingRegion: PaletteRegion): StarCollagePaletteAnalysis {
        require(source.width > 0 && source.height > 0)
        // OpenCV availability is probed once through the loader methods and then cached.
        val cachedAvailability = OpenCvRuntime.available
        val openCvAvailable = if (cachedAvailability != null) {
            cachedAvailability
        } else {
            // A failed or throwing probe is cached as false too, so later calls fail at the check
            // below without probing again.
            val loaded = try {
                OpenCvRuntime.invokeLoader("initLocal") || OpenCvRuntime.invokeLoader("initDebug")
            } catch (e: UnsatisfiedLinkError) {
                false
            } catch (e: ReflectiveOperationException) {
                false
            } catch (e: RuntimeException) {
                false
            }
            OpenCvRuntime.available = loaded
            loaded
        }
        check(openCvAvailable) { "OpenCV runtime is unavailable" }
        val longestEdge = maxOf(source.width, source.height)
        // Example: 1920x1080 gives scale 1/3 and 640x360; each side stays at least 1.
        val outputSize = if (longestEdge <= 640) {
            source.width to source.height
        } else {
            val scale = 640.0 / longestEdge.toDouble()
            maxOf(1, (source.width * scale).roundToInt()) to
                maxOf(1, (source.height * scale).roundToInt())
        }
        // Without scaling the caller's bitmap is used and left unrecycled in the finally block;
        // only a scaled copy is recycled.
        val analysisBitmap = if (outputSize == source.width to source.height) {
            source
        } else {
            Bitmap.createScaledBitmap(source, outputSize.first, outputSize.second, true)
        }
        val rgba = Mat()
        val converted = Mat()
        val lab = Mat()
        try {
            Utils.bitmapToMat(analysisBitmap, rgba)
            Imgproc.cvtColor(rgba, converted, Imgproc.COLOR_RGBA2RGB)
            Imgproc.cvtColor(converted, lab, Imgproc.COLOR_RGB2Lab)
            // Copies the whole 8-bit Lab image, three bytes per pixel, into one array laid out row
            // by row.
            val pixels = ByteArray(lab.rows() * lab.cols() * lab.channels())
            lab.get(0, 0, pixels)
            val counts = IntArray(RgbColor.entries.size)
            val xs = samplingRange(samplingRegion.left, samplingRegion.right, lab.cols())
            val ys = samplingRange(samplingRegion.top, samplingRegion.bottom, lab.rows())
            for (y in ys) {
                for (x in xs) {
                    val offset = (y * lab.cols() + x) * lab.channels()
                    // For 8-bit images OpenCV stores a and b offset by 128, so channels 1 and 2
                    // are centered below.
                    val cb = pixels[offset + 1].toInt() and 0xff
                    val cr = pixels[offset + 2].toInt() and 0xff
                    val centeredCb = cb - 128
                    val centeredCr = cr - 128
                    // Skips near-neutral pixels whose chroma lies within 12 of gray: 135 and 132
                    // give 49 + 16 = 65, below 144.
                    if (centeredCb * centeredCb + centeredCr * centeredCr < 12 * 12) continue
                    // minBy keeps the first minimum, so a pixel equally close to two colors counts
                    // toward the lower index.
                    val index = RgbColor.entries.indices.minBy { color ->
                        val colorCb = cb - RgbColor.entries[color].cb
                        val colorCr = cr - RgbColor.entries[color].cr
                        colorCb * colorCb + colorCr * colorCr
                    }
                    counts[index]++
                }
            }
            return buildAnalysis(counts)
        } finally {
            rgba.release()
            converted.release()
            lab.release()
            if (analysisBitmap !== source) analysisBitmap.recycle()
        }
    }

    /**
     * Maps fractional edges to pixel indices, rounding to nearest with .5 rounding down; the range
     * always holds at least one index. With size 640, 0.25 to 0.75 gives 160 until 480, and start
     * = end = 0.5 gives 320 until 321.
     */
    private fun samplingRange(start: Float, end: Float, size: Int): IntRange {
        val first = ceil(start.coerceIn(0f, 1f) * size - 0.5f).toInt().coerceIn(0, size - 1)
        val exclusive = ceil(end.coerceIn(0f, 1f) * size - 0.5f)
            .toInt()
            .coerceIn(first + 1, size)
        return first until exclusive
    }

    const val EMPTY_INDEX = 0
}
