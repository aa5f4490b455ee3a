package imaging

import android.content.Context
import app.imaging.RelightSupport
import app.render.PhotoOutputOptions
import app.render.ResourceDescriptor
import gpu.raw.RawGpuOutputTransform
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Assets and output geometry of the GPU RAW styles. */
object RenderAssets {
    /** A style's 3D LUT: size³ RGB triples (red fastest) and the edge size. */
    class Cube(@JvmField val cubeData: FloatArray, @JvmField val size: Int)

    /** The verified cube LUT of a registry resource. */
    @JvmStatic
    fun loadCubeLut(context: Context, descriptor: ResourceDescriptor): Cube {
        val lut = RelightSupport.loadCameraLut(context, descriptor)
        return Cube(lut.data, lut.size)
    }

    /**
     * The final step of a styled RAW frame: a landscape frame is turned upright (90° counter-
     * clockwise), the centred region with the output ratio (narrowed further by the software zoom
     * crop factor) is kept, and it is scaled to the output canvas: a 1080 px short edge for 3:4
     * and squarer ratios, a 1440 px long edge for narrower ones. Crop values are in source pixels.
     */
    @JvmStatic
    fun outputTransformFor(width: Int, height: Int, options: PhotoOutputOptions): RawGpuOutputTransform {
        val rotate = width > height
        // The frame as it will stand: portrait or square.
        val uprightWidth = if (rotate) height else width
        val uprightHeight = if (rotate) width else height
        val short = options.outputRatio.shortSide.toFloat()
        val long = options.outputRatio.longSide.toFloat()
        val zoom = max(1f, options.softwareZoomCropFactor ?: 1f)
        val cropUprightWidth = min(uprightWidth.toFloat(), uprightHeight * short / long) / zoom
        val cropUprightHeight = cropUprightWidth * long / short
        val cropWidth = (if (rotate) cropUprightHeight else cropUprightWidth).roundToInt().coerceIn(1, width)
        val cropHeight = (if (rotate) cropUprightWidth else cropUprightHeight).roundToInt().coerceIn(1, height)
        val (targetWidth, targetHeight) = if (short / long >= 0.75f) {
            1080 to (1080 * long / short).roundToInt()
        } else {
            (1440 * short / long).roundToInt() to 1440
        }
        return RawGpuOutputTransform(
            (width - cropWidth) / 2,
            (height - cropHeight) / 2,
            rotate,
            cropWidth,
            cropHeight,
            targetWidth,
            targetHeight,
        )
    }
}
