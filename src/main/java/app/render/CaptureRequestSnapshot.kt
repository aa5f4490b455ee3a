/*
 * Immutable record of one capture request: mode, RAW flag, id, exposure offsets, mirroring, and
 * optional zoom and crop values.
 */
package app.render

internal data class CaptureRequestSnapshot(
    val modeId: String,
    val rawRequested: Boolean,
    val captureId: String,
    val exposureCompensation: Float,
    val shouldMirrorOutput: Boolean,
    val displayZoom: Float?,
    val lensAnchorZoom: Float?,
    val softwareZoomCropFactor: Float?,
    val deviceAdditionalExposureCompensationEv: Float,
)
