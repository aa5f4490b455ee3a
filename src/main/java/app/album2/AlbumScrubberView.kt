/*
 * Draws a fast-scroll handle on the right edge of the album list and turns vertical drags or
 * accessibility scroll actions into progress values between 0 and 1. The owner sets trackTop,
 * trackBottom, scrollable and labelText and supplies the three callbacks. updateBounds derives the
 * handle rectangle from progress and state before every draw and touch. A touch-down inside the
 * enlarged hit area starts a drag, expands the handle and reports progress through
 * onProgressChanged. Release calls onRelease and schedules a fade-out. The view starts invisible
 * and ignores drawing and touches while HIDDEN or not scrollable.
 */
package app.album2

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextPaint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import app.camera3.DispatchRunnable
import kotlin.math.max
import kotlin.math.roundToInt

class AlbumScrubberView(context: LQAlbumListActivity) : View(context) {
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
    }
    val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(0xCC, 0x12, 0x12, 0x18)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
        typeface = Typeface.create(Typeface.SANS_SERIF, 400, false)
    }
    val thumbIcon: Drawable? = ContextCompat.getDrawable(
        context,
        R.drawable.album_import_date_triangle_figma
    )
    val trackRect = RectF()
    val hitRect = RectF()
    val trackPath = Path()
    var trackTop = 0f
    var trackBottom = 0f
    /**
     * Fraction of the travel range, kept within 0..1 by updateProgress; 0 puts the handle at
     * trackTop and 1 at trackBottom.
     */
    var progress = 0f
    /**
     * HIDDEN turns off drawing and touch handling; EXPANDED widens the handle and draws labelText,
     * and any other state uses the narrow 32dp width.
     */
    var scrubberState = ScrubberState.HIDDEN
    var scrollable = false
    var labelText: String = context.getString(R.string.album_import_unknown_date)
    /**
     * True from an accepted ACTION_DOWN until the next UP or CANCEL; while set, MOVE events are
     * consumed and scheduleFadeOut does nothing.
     */
    var dragging = false

    var onProgressChanged: ((Float) -> Any?)? = null
    var onRelease: (() -> Any?)? = null
    var onStepRequested: ((Int) -> Any?)? = null

    init {
        visibility = View.INVISIBLE
        alpha = 0f
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 40dp at density
     * 2.75 gives 110.5, which truncates to 110.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    fun dpFloatToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }

    /**
     * Places the 40dp-tall handle so its center moves linearly with progress from trackTop+20dp to
     * trackBottom-20dp, right-aligned to the view width; e.g. at density 1 with trackTop 0,
     * trackBottom 440 and progress 0.5, travel is 400 and the center is at 220.
     */
    fun updateBounds() {
        val thumbHeight = dpToPx(40)
        // The floor of 0 pins the handle at the top when the track is shorter than the handle.
        val travel = (trackBottom - trackTop - thumbHeight).coerceAtLeast(0f)
        val trackCenter = trackTop + thumbHeight / 2f + travel * progress
        val expandedWidth = if (scrubberState == ScrubberState.EXPANDED) {
            // The expanded width fits the label plus 37dp of padding and is never below 97dp.
            max(
                dpToPx(97).toFloat(),
                labelPaint.measureText(labelText) + dpToPx(37),
            )
        } else {
            dpToPx(32).toFloat()
        }
        val right = width.toFloat()
        val left = right - expandedWidth
        trackRect.set(left, trackCenter - thumbHeight / 2f, right, trackCenter + thumbHeight / 2f)
    }

    /**
     * Resets drag, state, alpha and visibility at once and cancels any pending fade, with no
     * animation.
     */
    fun hideImmediately() {
        dragging = false
        animate().cancel()
        scrubberState = ScrubberState.HIDDEN
        alpha = 0f
        visibility = View.INVISIBLE
    }

    /**
     * Restarting the animation on each call pushes the fade back to 1.2s after the latest call.
     */
    fun scheduleFadeOut() {
        if (dragging || scrubberState == ScrubberState.HIDDEN) {
            return
        }
        animate().cancel()
        animate()
            .alpha(0f)
            .setStartDelay(1_200L)
            .setDuration(180L)
            .withEndAction(DispatchRunnable(this, 29))
            .start()
    }

    /**
     * The inverse of updateBounds: maps a touch y to the progress that centers the handle there;
     * e.g. with trackTop 0, trackBottom 440 and a 40px handle, y 120 gives (120-20)/400 = 0.25.
     */
    fun updateProgress(yPosition: Float) {
        val thumbHeight = dpToPx(40)
        // The floor of 1 avoids division by zero when the track is no taller than the handle.
        val availableRange = (trackBottom - trackTop - thumbHeight).coerceAtLeast(1f)
        val clamped = ((yPosition - trackTop - thumbHeight / 2f) / availableRange).coerceIn(0f, 1f)
        progress = clamped
        onProgressChanged?.invoke(clamped)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (scrubberState == ScrubberState.HIDDEN || !scrollable) {
            return
        }

        // Recomputed on every draw because progress, state, label and width may all have changed
        // since the last one.
        updateBounds()
        val radius = dpToPx(12).toFloat()
        trackPath.reset()
        // Radii pairs run clockwise from top-left, so only the left corners are rounded and the
        // right side sits flush with the view edge.
        trackPath.addRoundRect(
            trackRect,
            floatArrayOf(radius, radius, 0f, 0f, 0f, 0f, radius, radius),
            Path.Direction.CW,
        )
        canvas.drawPath(trackPath, fillPaint)

        // Both glyphs share one drawable inside a 24dp box placed 4dp from the right edge and
        // centered on the handle; the lower copy is flipped to point the other way.
        val iconWidth = dpToPx(24)
        val iconLeft = width.toFloat() - dpToPx(4) - iconWidth.toFloat()
        val iconTop = trackRect.centerY() - iconWidth / 2f
        thumbIcon?.let { drawable ->
            drawIcon(
                canvas = canvas,
                drawable = drawable,
                left = iconLeft + dpFloatToPx(8.40043f),
                top = iconTop + dpFloatToPx(3f),
                width = dpFloatToPx(7.19914f),
                height = dpFloatToPx(6.5f),
                vertical = false,
            )
            drawIcon(
                canvas = canvas,
                drawable = drawable,
                left = iconLeft + dpFloatToPx(8.40043f),
                top = iconTop + dpFloatToPx(14.5f),
                width = dpFloatToPx(7.19914f),
                height = dpFloatToPx(6.5f),
                vertical = true,
            )
        }

        if (scrubberState == ScrubberState.EXPANDED) {
            val textX = trackRect.left + dpToPx(8)
            // Subtracting half of descent plus ascent centers the text's vertical extent on the
            // handle's center line.
            val textY = trackRect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2f
            canvas.drawText(labelText, textX, textY, labelPaint)
        }
    }

    companion object {
        /**
         * setBounds changes the shared drawable, so each call overwrites the bounds set by the
         * previous one before drawing.
         */
        fun drawIcon(
            canvas: Canvas,
            drawable: Drawable,
            left: Float,
            top: Float,
            width: Float,
            height: Float,
            vertical: Boolean,
        ) {
            val right = left + width
            val bottom = top + height
            drawable.setBounds(
                left.roundToInt(),
                top.roundToInt(),
                right.roundToInt(),
                bottom.roundToInt(),
            )

            if (!vertical) {
                drawable.draw(canvas)
                return
            }

            // Mirror the drawable vertically around its own center.
            canvas.save()
            canvas.scale(1f, -1f, (left + right) / 2f, (top + bottom) / 2f)
            drawable.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Reported as a SeekBar, with scroll actions offered only while the list is scrollable.
     */
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.SeekBar"
        info.contentDescription = contentDescription
        info.isScrollable = scrollable
        if (scrollable) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        }
    }

    /**
     * Each scroll action expands the handle when scrollable, asks the owner for one step in its
     * direction and restarts the fade timer.
     */
    override fun performAccessibilityAction(action: Int, args: Bundle?): Boolean {
        return when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
                if (scrollable) {
                    scrubberState = ScrubberState.EXPANDED
                    animate().cancel()
                    visibility = View.VISIBLE
                    alpha = 1f
                    invalidate()
                }
                // The step is requested and the action reported as handled even when the view is
                // not scrollable.
                onStepRequested?.invoke(1)
                scheduleFadeOut()
                true
            }
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
                if (scrollable) {
                    scrubberState = ScrubberState.EXPANDED
                    animate().cancel()
                    visibility = View.VISIBLE
                    alpha = 1f
                    invalidate()
                }
                onStepRequested?.invoke(-1)
                scheduleFadeOut()
                true
            }
            else -> super.performAccessibilityAction(action, args)
        }
    }

    /**
     * Always reports the click as handled, whatever the listeners return.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (scrubberState == ScrubberState.HIDDEN || !scrollable) {
            return false
        }

        updateBounds()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Grow the hit area to at least 44dp in each direction around the track.
                val touchSlop = dpToPx(44).toFloat()
                // For example, a 32dp-wide collapsed handle gains 6dp on each side to reach 44dp,
                // and a 40dp-tall handle gains 2dp above and below.
                val horizontalInset = (touchSlop - trackRect.width()).coerceAtLeast(0f) / 2f
                val verticalInset = (touchSlop - trackRect.height()).coerceAtLeast(0f) / 2f
                hitRect.set(trackRect)
                hitRect.inset(-horizontalInset, -verticalInset)
                // Returning false for a down outside the hit area lets the gesture pass to the
                // views underneath.
                if (!hitRect.contains(event.x, event.y)) {
                    return false
                }

                dragging = true
                // Keeps the scrolling parent from taking over the gesture while the handle is
                // being dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The guard at the top of this method already ensures scrollable, so this branch
                // always expands the handle.
                if (scrollable) {
                    scrubberState = ScrubberState.EXPANDED
                    animate().cancel()
                    visibility = View.VISIBLE
                    alpha = 1f
                    invalidate()
                }
                updateProgress(event.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    return false
                }
                updateProgress(event.y)
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                if (!dragging) {
                    // Returns false, so an UP or CANCEL without a drag is not consumed.
                    return dragging
                }
                // Only UP commits the final position and counts as a click; CANCEL ends the drag
                // at the last reported progress.
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    updateProgress(event.y)
                    super.performClick()
                }
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                onRelease?.invoke()
                scheduleFadeOut()
                return true
            }
        }

        // Other actions, such as extra pointers, are consumed only during a drag.
        return dragging
    }
}
