/*
 * Draws a tappable notice that RAW import is unavailable. A stretched bubble image fills the
 * frame, and a row holding the label and a 16dp help icon sits centered near the top. The whole
 * frame takes taps and calls onHelpTapped, and the icon is non-clickable, so taps on it reach the
 * frame. onMeasure limits the label's width from the width the frame is offered, so the label, gap
 * and icon fit.
 */
package app.postcard

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class RawImportUnavailableView(
    context: CameraCaptureActivity,
    onHelpTapped: () -> Unit,
) : FrameLayout(context) {
    val label: TextView = TextView(context)

    init {
        val content = LinearLayout(context)
        val helpIcon = ImageView(context)

        isEnabled = true
        isClickable = true
        isFocusable = true
        setOnClickListener { onHelpTapped() }
        background = null

        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.raw_import_disabled_bubble)
                scaleType = ImageView.ScaleType.FIT_XY
                isEnabled = false
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )

        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER_VERTICAL
        label.text = context.getString(R.string.camera_mode_raw_import_unavailable)
        label.setTextColor(Color.WHITE)
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        label.includeFontPadding = false
        label.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        label.isSingleLine = true
        label.maxLines = 1
        label.setHorizontallyScrolling(false)
        label.letterSpacing = 0.1f
        // Auto-size chooses a text size from 10 to 12sp in 1sp steps.
        label.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, TypedValue.COMPLEX_UNIT_SP)
        content.addView(
            label,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                CollageUtils.dpToPx(context, 16),
            ),
        )

        helpIcon.setImageResource(R.drawable.raw_import_disabled_help_button)
        helpIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        helpIcon.isClickable = false
        helpIcon.isFocusable = false
        content.addView(
            helpIcon,
            LinearLayout.LayoutParams(CollageUtils.dpToPx(context, 16), CollageUtils.dpToPx(context, 16)).apply {
                marginStart = CollageUtils.dpToPx(context, 4)
            },
        )

        addView(
            content,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                CollageUtils.dpToPx(context, 16),
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ).apply {
                topMargin = CollageUtils.dpToPx(context, 10)
            },
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Under UNSPECIFIED there is no width to derive from, so the label keeps its previous
        // maxWidth.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // The 16dp subtracted equals the icon's width. Example at density 2 with 300px
            // offered: 300 - 32 = 268, minus the 8px icon margin gives 260, which is under the
            // 308px cap of 154dp. The floor of 1 keeps a tiny width from going to zero or below.
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - CollageUtils.dpToPx(context, 16)
            val labelMaxWidth = (availableWidth - CollageUtils.dpToPx(context, 4))
                .coerceAtLeast(1)
                .coerceAtMost(CollageUtils.dpToPx(context, 154))
            label.maxWidth = labelMaxWidth
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
