/*
 * Holds a hint variant together with the rotation, in degrees, for its text.
 */
package app.camera6

data class MainPagePreviewSwipeHintOrientation(
    val copyGroup: HintVariant,
    val textRotationDegrees: Float,
)
