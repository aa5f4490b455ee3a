/*
 * Screen size, density, safe insets, aspect ratio and panel state for computing layout.
 */
package app.camera6

data class MainCameraLayoutInput(
    val widthPx: Int,
    val heightPx: Int,
    val density: Float,
    val safeTopPx: Int,
    val safeBottomPx: Int,
    val aspectRatio: OutputRatio,
    val panelExpanded: Boolean,
)
