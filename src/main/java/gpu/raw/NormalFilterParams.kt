/*
 * Holds the inputs for one filter run: the source bitmap, the stage list, LUT cube data and size,
 * and optional texture keys. For the soft-light and screen overlays it also holds sizes and lazy
 * bitmap fallbacks, plus an optional second cube and the assignDisplayP3Profile flag. Equality and
 * hashing go by identity, so two instances with equal contents are unequal, and only the same
 * instance matches as a map key.
 */
package gpu.raw

import android.graphics.Bitmap
import java.util.Arrays

class NormalFilterParams(
    val source: Bitmap,
    val stages: List<Effect>,
    val lutCubeFloats: FloatArray,
    val lutSize: Int,
    val lutTextureKey: String?,
    val softLightTextureKey: String?,
    val softLightTextureWidth: Int,
    val softLightTextureHeight: Int,
    val softLightBitmapFallback: (() -> Bitmap)?,
    val screenTextureKey: String?,
    val screenTextureWidth: Int,
    val screenTextureHeight: Int,
    val screenBitmapFallback: (() -> Bitmap)?,
    val hsCubeFloats: FloatArray?,
    val hsCubeSize: Int,
    val hsCubeTextureKey: String?,
    val assignDisplayP3Profile: Boolean,
) {

    /**
     * Arrays.toString prints the cube contents, or "null" for a null array. The fallback lambdas
     * print their default object text, and the softLightOverlay and screenOverlay entries always
     * print null.
     */
    override fun toString(): String {
        val lutCubeText = Arrays.toString(this.lutCubeFloats)
        val hsCubeText = Arrays.toString(this.hsCubeFloats)
        val builder = StringBuilder()
        builder.append("NormalFilterParams(source=")
        builder.append(this.source)
        builder.append(", stages=")
        builder.append(this.stages)
        builder.append(", lutCubeFloats=")
        builder.append(lutCubeText)
        builder.append(", lutSize=")
        builder.append(this.lutSize)
        builder.append(", lutTextureKey=")
        builder.append(this.lutTextureKey)
        builder.append(", softLightOverlay=")
        builder.append(null as Any?)
        builder.append(", softLightTextureKey=")
        builder.append(this.softLightTextureKey)
        builder.append(", softLightTextureWidth=")
        builder.append(this.softLightTextureWidth)
        builder.append(", softLightTextureHeight=")
        builder.append(this.softLightTextureHeight)
        builder.append(", softLightBitmapFallback=")
        builder.append(this.softLightBitmapFallback)
        builder.append(", screenOverlay=")
        builder.append(null as Any?)
        builder.append(", screenTextureKey=")
        builder.append(this.screenTextureKey)
        builder.append(", screenTextureWidth=")
        builder.append(this.screenTextureWidth)
        builder.append(", screenTextureHeight=")
        builder.append(this.screenTextureHeight)
        builder.append(", screenBitmapFallback=")
        builder.append(this.screenBitmapFallback)
        builder.append(", hsCubeFloats=")
        builder.append(hsCubeText)
        builder.append(", hsCubeSize=")
        builder.append(this.hsCubeSize)
        builder.append(", hsCubeTextureKey=")
        builder.append(this.hsCubeTextureKey)
        builder.append(", assignDisplayP3Profile=")
        builder.append(this.assignDisplayP3Profile)
        builder.append(")")
        return builder.toString()
    }

    /**
     * The identity hash pairs with the identity equals below. This keeps the equals/hashCode
     * contract without hashing the float arrays or the bitmap.
     */
    override fun hashCode(): Int {
        return System.identityHashCode(this)
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }
}
