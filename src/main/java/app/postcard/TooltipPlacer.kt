/*
 * Per-line callback that sets the shared reference on every call, in both branches, so after a
 * pass over several lines it holds the last line's label.
 */
package app.postcard

import android.graphics.Paint
import android.graphics.RectF
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Places a square label after the end of a text line, or horizontally centered
 * below the line when it would not fit inside the text block.
 */
class TooltipPlacer(
    private val padding: Float,
    private val layout: PostcardGeometry,
    private val paint: Paint,
    private val result: Ref.ObjectRef<RectF?>,
) : (String, Float) -> Unit {
    override fun invoke(
        line: String,
        y: Float,
    ) {
        // Both sizes scale with padding; with a padding of 2, the label is a 32-unit square with
        // an 8-unit gap.
        val height = 16f * padding
        val labelSpacing = 4f * padding
        val labelLeft = layout.textCenterX + paint.measureText(line) / 2f
        val labelRight = labelLeft + height
        // At exactly plus or minus 90 degrees, the block's width and height swap for the fit test.
        val rotated = abs(layout.textRotationDegrees) == 90f
        val textBlockWidth = if (rotated) layout.blockBottom - layout.blockTop else layout.blockRight - layout.blockLeft
        if (labelRight + labelSpacing <= layout.textCenterX + textBlockWidth / 2f) {
            result.element = RectF(labelLeft, y - height, labelRight, y)
            return
        }

        val textBlockHeight = if (rotated) layout.blockRight - layout.blockLeft else layout.blockBottom - layout.blockTop
        // The top is kept one gap inside the block's vertical extent; coerceIn throws if the block
        // is shorter than the label plus two gaps.
        val top = (y + labelSpacing).coerceIn(
            layout.textCenterY - textBlockHeight / 2f + labelSpacing,
            layout.textCenterY + textBlockHeight / 2f - labelSpacing - height,
        )
        val left = layout.textCenterX - height / 2f
        result.element = RectF(left, top, left + height, top + height)
    }
}
