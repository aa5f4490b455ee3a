package app.postcard

import android.graphics.RectF
import kotlin.jvm.internal.Ref

/**
 * Text wrapping and drawing helpers for the postcard quote block.
 */
internal object PostcardTextUtils {

    /**
     * Breaks a single unbreakable string into chunks that fit [maxWidth].
     * The last chunk is returned; the chunks before it are appended to [lines].
     */
    fun breakLongWord(
        word: String,
        maxWidth: Float,
        measure: (String) -> Float,
        lines: ArrayList<String>,
    ): String {
        // An empty word, or one that already fits, is returned as is and [lines] is left
        // untouched.
        if (word.isEmpty() || measure(word) <= maxWidth) return word
        var part = ""
        var remaining = word
        while (remaining.isNotEmpty()) {
            // Counting and slicing by code points keeps surrogate pairs together, so an emoji is
            // never split in half.
            val totalCp = remaining.codePointCount(0, remaining.length)
            // low starts at 1, so each chunk takes at least one code point even when that code
            // point alone is wider than [maxWidth]. This guarantees the loop advances.
            var low = 1
            var high = totalCp
            while (low < high) {
                // Rounding mid up keeps low = mid moving forward; rounding down would loop forever
                // once low + 1 == high.
                val mid = (low + high + 1) / 2
                val end = remaining.offsetByCodePoints(0, mid)
                if (measure(remaining.substring(0, end)) <= maxWidth) low = mid else high = mid - 1
            }
            val end = remaining.offsetByCodePoints(0, low)
            part = remaining.substring(0, end)
            // The final chunk is returned rather than added, so the caller can keep appending
            // words to it.
            if (end == remaining.length) return part
            lines.add(part)
            remaining = remaining.substring(end)
        }
        return part
    }

    /**
     * Configures [paint] with the correct text size and typeface for the postcard quote block.
     */
    fun applyTextStyle(
        paint: android.graphics.Paint,
        compositionWidth: Float,
        photoScale: Float,
        quoteTypeface: android.graphics.Typeface?,
    ) {
        paint.textAlign = android.graphics.Paint.Align.CENTER
        // Text size is the larger of the two terms. Callers pass width / 360 as [photoScale],
        // which gives about 0.044 * width, so the 0.052 term wins: 56.16 against 48 for a 1080 px
        // width.
        paint.textSize = maxOf(photoScale * 16f, compositionWidth * 0.052f)
        paint.typeface = quoteTypeface ?: android.graphics.Typeface.create(
            "serif",
            android.graphics.Typeface.NORMAL,
        )
    }

    /**
     * Draws the solid color block and the multi-line quoted text onto [canvas].
     * Uses the geometry from [geometry] to position and clip the text.
     */
    fun drawQuoteBlock(
        canvas: android.graphics.Canvas,
        compositionWidth: Float,
        color: Int,
        quote: String,
        photoScale: Float,
        geometry: PostcardGeometry,
        quoteTypeface: android.graphics.Typeface?,
    ) {
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

        // Draw color block
        paint.color = color
        canvas.drawRect(
            geometry.blockLeft,
            geometry.blockTop,
            geometry.blockRight,
            geometry.blockBottom,
            paint,
        )

        // Draw text
        paint.color = android.graphics.Color.WHITE
        applyTextStyle(paint, compositionWidth, photoScale, quoteTypeface)

        // The block is drawn before the save, so it stays unrotated. The clip and rotation apply
        // only to the text, and restoreToCount returns the canvas unchanged.
        val save = canvas.save()
        canvas.clipRect(geometry.blockLeft, geometry.blockTop, geometry.blockRight, geometry.blockBottom)
        canvas.rotate(geometry.textRotationDegrees, geometry.textCenterX, geometry.textCenterY)
        val drawLine = DrawTextLine(canvas, geometry.textCenterX, paint)
        drawWrappedText(quote, geometry.textCenterY, geometry.textMaxWidth, paint, drawLine)
        canvas.restoreToCount(save)
    }

    /**
     * Collects the bounds of the wrapped quote text, laid out as in [drawQuoteBlock].
     */
    fun measureQuoteBounds(
        quote: String,
        geometry: PostcardGeometry,
        compositionWidth: Float,
        paint: android.graphics.Paint,
    ): RectF? {
        // Ref.ObjectRef starts with a null element, which is returned as is if the callback never
        // sets it.
        val bounds = Ref.ObjectRef<RectF?>()
        val measureLine = TooltipPlacer(compositionWidth, geometry, paint, bounds)
        // Lines wrap with [paint] as passed, so they match drawQuoteBlock only if the paint is
        // styled the same way, as by applyTextStyle.
        drawWrappedText(quote, geometry.textCenterY, geometry.textMaxWidth, paint, measureLine)
        return bounds.element
    }

    /**
     * Word-wraps [text] to fit within [maxWidth] pixels, truncates to 3 lines
     * (appending '…') if necessary, and draws each line via [drawLine].
     */
    fun drawWrappedText(
        text: String,
        centerY: Float,
        maxWidth: Float,
        paint: android.graphics.Paint,
        drawLine: (String, Float) -> Unit,
    ) {
        val measureText: (String) -> Float = paint::measureText
        // Build wrapped lines (word-break algorithm)
        val lines: List<String> = if (text.isBlank()) {
            // Blank text still yields one empty line, so the vertical centering below has a line
            // to place.
            listOf("")
        } else {
            val result = ArrayList<String>()
            // Each '\n' forces a break, and an empty paragraph becomes a blank line.
            for (paragraph in text.split('\n')) {
                if (paragraph.isEmpty()) { result.add(""); continue }
                var part = "";
                var i = 0
                while (i < paragraph.length) {
                    var j = i
                    while (j < paragraph.length && Character.isWhitespace(paragraph.codePointAt(j))) j = paragraph.offsetByCodePoints(j, 1)
                    val ws = paragraph.substring(i, j)
                    // Trailing whitespace stays on the last line and is split into chunks if it
                    // overflows.
                    if (j == paragraph.length) {
                        part = breakLongWord(part + ws, maxWidth, measureText, result); break
                    }
                    i = j
                    while (i < paragraph.length && !Character.isWhitespace(paragraph.codePointAt(i))) i = paragraph.offsetByCodePoints(i, 1)
                    val word = paragraph.substring(j, i)
                    // The original run of whitespace between words is kept, not collapsed to one
                    // space.
                    val candidate = part + ws + word
                    when {
                        measureText(candidate) <= maxWidth -> part = candidate
                        // On a paragraph's first word, the leading whitespace is dropped when the
                        // word does not fit together with it.
                        part.isEmpty() -> part = breakLongWord(word, maxWidth, measureText, result)
                        // At a break, the whitespace between the two words is dropped and the word
                        // starts the next line.
                        measureText(word) <= maxWidth -> { result.add(part); part = word }
                        else -> { result.add(part); part = breakLongWord(word, maxWidth, measureText, result) }
                    }
                }
                result.add(part)
            }
            result
        }
        // Truncate to 3 lines, adding '…' to last kept line if needed
        val finalLines = if (lines.size > 3) {
            val kept = lines.take(3).toMutableList()
            val last = kept.last()
            // If '…' alone is wider than [maxWidth], the last kept line becomes empty. The search
            // may also settle on an empty prefix, leaving just '…'.
            kept[kept.lastIndex] = if (measureText("…") > maxWidth) "" else {
                val total = last.codePointCount(0, last.length)
                var lo = 0; var hi = total
                while (lo < hi) { val mid = (lo + hi + 1) / 2
                    if (measureText(last.substring(0, last.offsetByCodePoints(0, mid)) + "…") <= maxWidth) lo = mid else hi = mid - 1 }
                last.substring(0, last.offsetByCodePoints(0, lo)) + "…"
            }
            kept
        } else lines


        // Draw lines centered vertically
        val lineHeight = paint.fontSpacing
        // The block of lines is centered on centerY, then shifted by half of ascent + descent so
        // the glyphs are centered rather than the baselines. For example, 3 lines at lineHeight 60
        // with centerY 500 put line centers at 440, 500 and 560.
        var y = centerY - (finalLines.size - 1) * lineHeight / 2f -
            (paint.ascent() + paint.descent()) / 2f
        for (line in finalLines) { drawLine(line, y); y += lineHeight }
    }
}
