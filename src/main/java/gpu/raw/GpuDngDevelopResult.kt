/*
 * Bundles a developed bitmap with named millisecond timings and the GPU's vendor, renderer and
 * version strings.
 */
package gpu.raw

import android.graphics.Bitmap

data class GpuDngDevelopResult(
    val bitmap: Bitmap,
    val timingsMs: LinkedHashMap<String, Long>,
    val gpuVendor: String,
    val gpuRenderer: String,
    val gpuVersion: String
)
