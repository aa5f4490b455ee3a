/*
 * Per-line callback that tests whether a point falls inside a line's drawn text, centred on the
 * geometry's text centre x, and keeps the result in the shared flag.
 */
package app.postcard

import android.graphics.Paint
import android.graphics.Rect
import kotlin.jvm.internal.Ref

class HitTestLineAction(
    private val hit: Ref.BooleanRef,
    private val paint: Paint,
    private val bounds: Rect,
    private val layout: PostcardGeometry,
    private val point: FloatArray,
) : (String, Float) -> Unit {
    override fun invoke(
        line: String,
        y: Float,
    ) {
        // After a hit, later lines are skipped, so the first match sticks; blank lines never hit.
        if (hit.element || line.isBlank()) return
        paint.getTextBounds(line, 0, line.length, bounds)
        val left = layout.textCenterX - paint.measureText(line) / 2f
        hit.element =
            !bounds.isEmpty &&
            point[0] >= left + bounds.left &&
            point[0] < left + bounds.right &&
            point[1] >= y + bounds.top &&
            point[1] < y + bounds.bottom
    }
}
