/*
 * Output settings for a photo: ratio, orientation, input scaling, mirroring, optional crop.
 */
package app.render

data class PhotoOutputOptions(
    val outputRatio: OutputRatioOption,
    val captureOrientation: CaptureOrientation,
    val inputScalingMode: InputScalingMode,
    val shouldMirrorOutput: Boolean,
    val softwareZoomCropFactor: Float?,
)
