package app.camera6

import android.graphics.drawable.GradientDrawable

/** Drawing helpers of the camera mode sheet. */
object ModeSheetController {
    /** A solid [color] rectangle with corners of [radius] px. */
    @JvmStatic
    fun roundedBackground(radius: Float, color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }
}
