/*
 * computeLut reduces each image to a per-channel Lab mean and deviation through statsOf. For every
 * lattice point it then converts the RGB to Lab, remaps each channel with transfer and converts
 * back to sRGB. The lattice is filled blue outermost and red innermost, which is the layout
 * ColorLutProcessor.applyLut indexes.
 */
package app.color

import kotlin.math.cbrt
import kotlin.math.sqrt

/**
 * Builds a colour-transfer cube that moves the source image's CIELAB statistics (per-channel mean
 * and standard deviation) onto the target image's.
 */
object LutSampler {
    /**
     * [source] and [target] are RGBA_8888 pixel bytes; fully transparent pixels are skipped. The
     * result holds size³ RGB triples in 0..1, red changing fastest.
     */
    fun computeLut(source: ByteArray, target: ByteArray, size: Int): FloatArray {
        val from = statsOf(source)
        val to = statsOf(target)
        val out = FloatArray(size * size * size * 3)
        // Spaces the lattice points evenly over 0..1: a size of 17 gives a step of 0.0625.
        val step = 1f / (size - 1)
        var index = 0
        for (b in 0 until size) {
            for (g in 0 until size) {
                for (r in 0 until size) {
                    val lab = rgbToLab(r * step, g * step, b * step)
                    val mapped = Vec3(
                        transfer(lab.x, from.mean.x, from.std.x, to.mean.x, to.std.x),
                        transfer(lab.y, from.mean.y, from.std.y, to.mean.y, to.std.y),
                        transfer(lab.z, from.mean.z, from.std.z, to.mean.z, to.std.z),
                    )
                    val rgb = labToRgb(mapped)
                    out[index++] = rgb.x
                    out[index++] = rgb.y
                    out[index++] = rgb.z
                }
            }
        }
        return out
    }

    /**
     * Standardises the value against the source and rescales it to the target: value 60, source
     * mean 50 and deviation 10, target mean 40 and deviation 5 give 45. The 1e-4 floor avoids
     * dividing by a zero deviation.
     */
    private fun transfer(value: Float, fromMean: Float, fromStd: Float, toMean: Float, toStd: Float): Float =
        (value - fromMean) / maxOf(fromStd, 1e-4f) * toStd + toMean

    private fun statsOf(rgba: ByteArray): Stats {
        var n = 0
        val sum = DoubleArray(3)
        val sumSq = DoubleArray(3)
        var i = 0
        while (i + 3 < rgba.size) {
            if (rgba[i + 3].toInt() != 0) {
                val lab = rgbToLab(
                    (rgba[i].toInt() and 0xFF) / 255f,
                    (rgba[i + 1].toInt() and 0xFF) / 255f,
                    (rgba[i + 2].toInt() and 0xFF) / 255f,
                )
                sum[0] += lab.x; sum[1] += lab.y; sum[2] += lab.z
                sumSq[0] += lab.x * lab.x; sumSq[1] += lab.y * lab.y; sumSq[2] += lab.z * lab.z
                n++
            }
            i += 4
        }
        // With no counted pixels, the stats are a mean of 0 and a deviation of 1.
        if (n == 0) return Stats(Vec3(0f, 0f, 0f), Vec3(1f, 1f, 1f))
        fun mean(c: Int) = (sum[c] / n).toFloat()
        // Variance is the mean of squares minus the squared mean, floored at 0 because rounding
        // can leave it slightly negative.
        fun std(c: Int) = sqrt(maxOf(0.0, sumSq[c] / n - (sum[c] / n) * (sum[c] / n))).toFloat()
        return Stats(Vec3(mean(0), mean(1), mean(2)), Vec3(std(0), std(1), std(2)))
    }

    private fun toLinear(c: Float): Float =
        if (c <= 0.04045f) c / 12.92f else Math.pow(((c + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()

    private fun toSrgb(c: Float): Float {
        // Clamping matters because remapped Lab values can fall outside the sRGB gamut.
        val v = if (c <= 0.0031308f) c * 12.92f else (1.055 * Math.pow(c.toDouble(), 1 / 2.4) - 0.055).toFloat()
        return v.coerceIn(0f, 1f)
    }

    // D65 white point.
    private const val XN = 0.95047f
    private const val ZN = 1.08883f

    /**
     * Below the threshold a straight line replaces the cube root, avoiding its steep slope near 0.
     */
    private fun f(t: Float): Float = if (t > 0.008856f) cbrt(t) else 7.787f * t + 16f / 116f

    /**
     * Inverts f by testing t cubed against the same threshold.
     */
    private fun fInv(t: Float): Float = if (t * t * t > 0.008856f) t * t * t else (t - 16f / 116f) / 7.787f

    private fun rgbToLab(r: Float, g: Float, b: Float): Vec3 {
        val lr = toLinear(r)
        val lg = toLinear(g)
        val lb = toLinear(b)
        val x = (0.4124f * lr + 0.3576f * lg + 0.1805f * lb) / XN
        // Y needs no division because the white point's Y is 1.
        val y = 0.2126f * lr + 0.7152f * lg + 0.0722f * lb
        val z = (0.0193f * lr + 0.1192f * lg + 0.9505f * lb) / ZN
        val fy = f(y)
        return Vec3(116f * fy - 16f, 500f * (f(x) - fy), 200f * (fy - f(z)))
    }

    private fun labToRgb(lab: Vec3): Vec3 {
        // Runs rgbToLab backwards: it recovers f(Y) from L, then X and Z from a and b.
        val fy = (lab.x + 16f) / 116f
        val x = fInv(fy + lab.y / 500f) * XN
        val y = fInv(fy)
        val z = fInv(fy - lab.z / 200f) * ZN
        return Vec3(
            toSrgb(3.2406f * x - 1.5372f * y - 0.4986f * z),
            toSrgb(-0.9689f * x + 1.8758f * y + 0.0415f * z),
            toSrgb(0.0557f * x - 0.2040f * y + 1.0570f * z),
        )
    }
}
