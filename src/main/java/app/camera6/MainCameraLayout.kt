/*
 * Computed frames for preview, controls, shutter and panel, plus shutter top and scale.
 */
package app.camera6

data class MainCameraLayout(
    val preview: IntFrame,
    val more: IntFrame,
    val importAction: IntFrame,
    val switchAction: IntFrame,
    val shutterPresentation: IntFrame,
    val shutterVisualTop: Int,
    val shutterScale: Float,
    val panel: IntFrame,
)
