/*
 * Builds the bottom action row of a camera mode screen. An optional frosted import button and a
 * gradient shoot button share the row equally, and a help bubble is shown in RAW-category modes.
 * The constructor reads the mode definition to decide whether the import button appears and
 * whether it is live, and wires taps to the two callbacks. Tapping the bubble opens a full-screen
 * dialog built by buildHelpDialog, whose message parts are styled by appendStyledText. onLayout
 * sizes and places the bubble by hand.
 */
package app.postcard

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import android.app.Dialog
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.ShapeDrawable.ShaderFactory
import android.graphics.drawable.shapes.RoundRectShape
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.camera6.CameraCategory
import app.camera6.CameraModeDefinition
import app.camera6.PanelActionCallback
import app.camera6.RawImportGate
import app.ui.common.CornerOutlineProvider
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView

class CameraModeBar(
    val activity: CameraCaptureActivity,
    definition: CameraModeDefinition,
    val blurTarget: BlurTarget,
    val visualMetrics: CameraModeDetailVisualMetrics,
    @JvmField
    val onImportRetouch: PanelActionCallback,
    @JvmField
    val onShoot: PanelActionCallback,
) : FrameLayout(activity) {

    /**
     * Created before the init block runs, because property initializers run in declaration order;
     * each tap builds a new dialog through showRawImportHelpDialog.
     */
    val helpView = RawImportUnavailableView(activity) {
        showRawImportHelpDialog()
    }

    init {
        clipChildren = false
        clipToPadding = false
        val isRawCategory = definition.category == CameraCategory.Raw
        // Import is only offered outside the RAW category; RAW modes show the button disabled.
        val gated = !isRawCategory && RawImportGate.isRawImportEnabled(definition)
        val bar = LinearLayout(activity)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER
        bar.clipChildren = false
        bar.clipToPadding = false
        addView(
            bar,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(visualMetrics.actionButtonHeightDp),
                Gravity.BOTTOM,
            ),
        )

        // The button exists in two cases. In every RAW mode, gated is false, so the button stays
        // disabled. In non-RAW modes whose gate allows import, the button is live. Without either
        // case there is no import button, and the shoot button takes the whole row.
        if (isRawCategory || gated) {
            val importButton = BlurView(activity)
            // Blurs what lies behind it in blurTarget at radius 30 and keeps re-blurring as that
            // content changes.
            importButton.setupWith(blurTarget)
                .setFrameClearDrawable(null)
                .setBlurRadius(30f)
                .setBlurAutoUpdate(true)
            // Alpha 51 of 255 is a 20% white tint over the blur; the border set below uses alpha
            // 20 of 255, about 8%.
            importButton.setOverlayColor(ColorUtils.setAlphaComponent(Color.WHITE, 51))
            // Together with clipToOutline, this clips the blurred content to the panel corner
            // radius.
            importButton.outlineProvider = CornerOutlineProvider(
                activity.resources.getDimension(R.dimen.more_panel_corner_radius),
                4,
            )
            importButton.clipToOutline = true
            importButton.background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = dpToPx(visualMetrics.actionButtonCornerRadiusDp).toFloat()
                setStroke(dpToPx(1), ColorUtils.setAlphaComponent(Color.WHITE, 20))
            }
            // Enabled, clickable and focusable all follow gated, and the listener is attached only
            // when gated, so a RAW-mode button never calls onImportRetouch.
            importButton.isEnabled = gated
            importButton.isClickable = gated
            importButton.isFocusable = gated
            if (gated) importButton.setOnClickListener { onImportRetouch() }
            importButton.addView(
                createLabel(Color.WHITE, activity.getString(R.string.camera_mode_import_retouch)).apply {
                    alpha = if (gated) 1f else 0.4f
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
            )
            // The help bubble is raised over the import button; bringing the button itself to the
            // front would move it to the end of the row, right of the shoot button.
            importButton.post(helpView::bringToFront)
            // Width 0 with weight 1 splits the row evenly with the shoot button; the 16dp end
            // margin is the gap that onLayout subtracts when sizing the bubble.
            bar.addView(
                importButton,
                LinearLayout.LayoutParams(
                    0,
                    dpToPx(visualMetrics.actionButtonHeightDp),
                    1f,
                ).apply { marginEnd = dpToPx(16) },
            )
        }

        val shootButton = createLabel(Color.BLACK, activity.getString(R.string.camera_mode_shoot_now))
        val shootCornerRadius = dpToPx(visualMetrics.actionButtonCornerRadiusDp).toFloat()
        // RoundRectShape takes eight radii, an x/y pair per corner, all the same here; null inset
        // and inner radii give a solid rounded rectangle.
        shootButton.background = ShapeDrawable(
            RoundRectShape(
                FloatArray(8) { shootCornerRadius },
                null,
                null,
            ),
        ).apply {
            // resize runs whenever the drawable's bounds change, so the diagonal gradient always
            // spans the button's current size; null positions spread the three colors evenly.
            shaderFactory = object : ShaderFactory() {
                override fun resize(width: Int, height: Int): Shader {
                    return LinearGradient(
                        0f,
                        0f,
                        width.toFloat(),
                        height.toFloat(),
                        intArrayOf(0xFFFFD278.toInt(), 0xFFC58D16.toInt(), 0xFFFFF6E0.toInt()),
                        null,
                        Shader.TileMode.CLAMP,
                    )
                }
            }
        }
        shootButton.isClickable = true
        shootButton.isFocusable = true
        shootButton.setOnClickListener { onShoot() }
        bar.addView(
            shootButton,
            LinearLayout.LayoutParams(
                0,
                dpToPx(visualMetrics.actionButtonHeightDp),
                1f,
            ),
        )

        // Because gated is always false inside the RAW category, the bubble shows in exactly the
        // RAW modes, the same ones whose import button is disabled.
        helpView.visibility = if (isRawCategory && !gated) View.VISIBLE else View.GONE
        // Width 0 means FrameLayout's own pass gives the bubble no width, so onLayout measures and
        // places it explicitly at 36dp plus 8dp high.
        addView(
            helpView,
            LayoutParams(
                0,
                dpToPx(36 + 8),
            ).apply { topMargin = dpToPx(0) },
        )
    }

    private fun showRawImportHelpDialog() {
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.addContentView(
            buildHelpDialog(dialog),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        // If window is null, the full-screen size, centering and 30% dim are skipped.
        dialog.window?.apply {
            setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            setDimAmount(0.3f)
        }
        dialog.show()
    }

    /**
     * dialog must be the dialog that hosts the returned view, because the acknowledge button
     * dismisses it.
     */
    fun buildHelpDialog(dialog: Dialog): LinearLayout {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dimenPx(R.dimen.common_dialog_outer_padding),
                dimenPx(R.dimen.common_dialog_panel_top_padding),
                dimenPx(R.dimen.common_dialog_outer_padding),
                dimenPx(R.dimen.common_dialog_panel_bottom_padding),
            )

            addView(
                TextView(activity).apply {
                    text = activity.getString(R.string.camera_mode_raw_import_help_title)
                    setTextColor(0xFFF2F2F2.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    typeface = Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 600, false)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    isSingleLine = true
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dimenPx(R.dimen.common_dialog_title_height),
                ),
            )

            // Two heading/body pairs. Each body begins with a newline so it sits under its
            // heading, and the first body ends with a blank line that separates the sections.
            val message = SpannableStringBuilder()
            appendStyledText(message, activity.getString(R.string.camera_mode_raw_import_help_what_title), true)
            appendStyledText(
                message,
                "\n" + activity.getString(R.string.camera_mode_raw_import_help_what_body) + "\n\n",
                false,
            )
            appendStyledText(message, activity.getString(R.string.camera_mode_raw_import_help_import_title), true)
            appendStyledText(
                message,
                "\n" + activity.getString(R.string.camera_mode_raw_import_help_import_body),
                false,
            )
            addView(
                TextView(activity).apply {
                    text = message
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    gravity = Gravity.START
                    includeFontPadding = true
                    setLineSpacing(0f, 1f)
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dpToPx(12)
                    leftMargin = dimenPx(R.dimen.common_dialog_message_horizontal_inset)
                    rightMargin = dimenPx(R.dimen.common_dialog_message_horizontal_inset)
                },
            )

            addView(
                TextView(activity).apply {
                    text = activity.getString(R.string.camera_mode_raw_import_help_acknowledge)
                    setTextColor(0xFFF2F2F2.toInt())
                    // Pixel units because dimenPx already converts the dimension; passing the
                    // value as SP would scale it a second time.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.common_dialog_text_size).toFloat())
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        setColor(0xFFFF869B.toInt())
                        cornerRadius = dimenPx(R.dimen.common_dialog_corner_radius).toFloat()
                        setStroke(0, Color.TRANSPARENT)
                    }
                    setOnClickListener { dialog.dismiss() }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(48),
                ).apply { topMargin = dpToPx(18) },
            )
        }
    }

    /**
     * Headings get opaque white at weight 500, bodies white at alpha 204 (80%) and weight 400, and
     * both get a 22dp line height through FixedLineHeightSpan.
     */
    fun appendStyledText(
        builder: SpannableStringBuilder,
        text: String,
        bold: Boolean,
    ) {
        // start is read before the append and end after it, so every span covers exactly the new
        // text, and spans set later by other calls do not grow over it.
        val start = builder.length
        builder.append(text)
        val end = builder.length
        builder.setSpan(
            ForegroundColorSpan(if (bold) Color.WHITE else ColorUtils.setAlphaComponent(Color.WHITE, 204)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        builder.setSpan(
            TypefaceSpan(Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), if (bold) 500 else 400, false)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        builder.setSpan(
            FixedLineHeightSpan(dpToPx(22)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    fun dimenPx(id: Int): Int {
        return activity.resources.getDimensionPixelSize(id)
    }

    /**
     * Truncates toward zero; at density 2.625, 1dp gives 2px and 16dp gives 42px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Shared by both buttons; setTextSize without a unit takes SP.
     */
    fun createLabel(color: Int, text: String): TextView {
        return TextView(activity).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextSize(visualMetrics.actionTextSizeSp)
            includeFontPadding = false
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(color)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (helpView.visibility != View.VISIBLE) return
        // The help bubble spans the width of the first of the two buttons.
        val buttonWidth = ((width - dpToPx(16)) / 2).coerceAtLeast(0)
        val helpHeight = dpToPx(36 + 8)
        helpView.measure(
            MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(helpHeight, MeasureSpec.EXACTLY),
        )
        helpView.layout(0, 0, buttonWidth, helpHeight)
    }
}
