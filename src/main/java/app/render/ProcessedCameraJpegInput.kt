/*
 * Processed bitmap plus its mode, color space, source info, orientation and provenance.
 * Construction throws IllegalArgumentException when the bitmap or color space doesn't fit.
 */
package app.render

import android.graphics.Bitmap

import app.imaging.ImageUtils

data class ProcessedCameraJpegInput(
    val bitmap: Bitmap,
    val modeId: String,
    val workingColorSpace: WorkingColorSpace,
    val sourceInfo: ProcessedCameraJpegSourceInfo,
    val captureOrientationDegrees: Int,
    val provenance: LinkedHashMap<String, Any?>,
) {
    init {
        require(bitmap.config == Bitmap.Config.RGBA_F16) {
            "processed-camera-jpeg-v1 input must be RGBA_F16"
        }
        // RGBA_F16 uses 8 bytes per pixel, so a 1000-pixel row must span exactly 8000 bytes with
        // no padding.
        require(bitmap.rowBytes == bitmap.width * 8) {
            "processed-camera-jpeg-v1 input must be tightly packed"
        }
        val colorMode = ImageUtils.colorModeFor(modeId)
        // The working color space must equal what ImageUtils maps this mode id to.
        require(workingColorSpace == colorMode) {
            "processed-camera-jpeg-v1 working color space does not match $modeId"
        }
    }
}
