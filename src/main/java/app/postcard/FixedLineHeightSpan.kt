/*
 * Forces every line the span covers to one fixed pixel height by rewriting the font metrics.
 */
package app.postcard

import android.graphics.Paint
import android.text.style.LineHeightSpan

class FixedLineHeightSpan(
    @JvmField val lineHeight: Int,
) : LineHeightSpan {
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt,
    ) {
        val currentHeight = fm.descent - fm.ascent
        if (currentHeight <= 0) return
        // Scale the descent proportionally so the line spans exactly the requested height.
        val factor = this.lineHeight.toFloat() / currentHeight.toFloat()
        // Example: ascent -20, descent 5 and lineHeight 50 give factor 2, descent 10 and ascent
        // -40.
        fm.descent = (fm.descent * factor).toInt()
        fm.ascent = fm.descent - this.lineHeight
    }
}
