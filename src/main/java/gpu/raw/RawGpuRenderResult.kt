/*
 * Pairs the rendered Bitmap with the final transform time in milliseconds.
 */
package gpu.raw

import android.graphics.Bitmap

data class RawGpuRenderResult(
    val bitmap: Bitmap,
    val finalTransformMs: Double,
)
