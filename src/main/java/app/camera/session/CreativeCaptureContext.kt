/*
 * Immutable orientation and camera-facing details of one capture, handed to a strategy's run.
 */
package app.camera.session

data class CreativeCaptureContext(
    val captureOrientation: String,
    val captureOrientationState: Int,
    val isOutputMirrored: Boolean,
    val isFrontCamera: Boolean,
)
