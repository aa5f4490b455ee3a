/*
 * Draws each given line at a fixed x and the caller's y with the shared paint.
 */
package app.postcard

import android.graphics.Canvas
import android.graphics.Paint

class DrawTextLine(
    private val canvas: Canvas,
    private val x: Float,
    private val paint: Paint,
) : (String, Float) -> Unit {
    override fun invoke(
        line: String,
        y: Float,
    ) {
        canvas.drawText(line, x, y, paint)
    }
}
