package ai.ellalin.lumaq.ui.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The camera mode's name, shown briefly over the preview after a mode switch. The label is turned
 * with the device so it reads upright; the camera screen controls showing and hiding.
 */
class CameraModeNameFeedbackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    val nameView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setShadowLayer(6f, 0f, 1f, 0x66000000)
        gravity = Gravity.CENTER
    }

    init {
        addView(nameView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = GONE
    }

    /** Turns the label against the device rotation (0, 90, 180 or 270 degrees). */
    fun applyOrientation(degrees: Int) {
        nameView.rotation = -degrees.toFloat()
    }
}
