package ai.ellalin.lumaq.ui.widgets

import ai.ellalin.lumaq.R
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The camera home's "swipe to switch modes" hint over the preview. SwipeHintController shows it;
 * hide() takes it away, and updateOrientation picks the wording and turn for the device rotation.
 */
class MainPagePreviewSwipeHintView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val titleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        gravity = Gravity.CENTER
        setText(R.string.camera_mode_swipe_hint_title_portrait)
    }
    private val subtitleView = TextView(context).apply {
        setTextColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        gravity = Gravity.CENTER
        setText(R.string.camera_mode_swipe_hint_subtitle)
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(titleView)
        addView(subtitleView)
        visibility = GONE
    }

    fun hide() {
        animate().cancel()
        visibility = GONE
    }

    companion object {
        /** Turns the hint against the device rotation and uses the landscape wording sideways. */
        @JvmStatic
        fun updateOrientation(view: MainPagePreviewSwipeHintView, orientation: Int) {
            val landscape = orientation == 90 || orientation == 270
            view.titleView.setText(
                if (landscape) R.string.camera_mode_swipe_hint_title_landscape else R.string.camera_mode_swipe_hint_title_portrait,
            )
            view.rotation = -orientation.toFloat()
        }
    }
}
