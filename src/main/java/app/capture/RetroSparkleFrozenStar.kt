package app.capture

/**
 * One frozen star: its material and drawable, centre as fractions of the preview (top-left
 * origin), size as a fraction of the short edge, opacity 0..1 and rotation in degrees.
 */
data class RetroSparkleFrozenStar(
    val material: String,
    val materialDrawableRes: Int,
    val centerX: Float,
    val centerY: Float,
    val sizePx: Float,
    val opacity: Float,
    val rotationDegrees: Float,
)
