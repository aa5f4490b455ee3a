package app.capture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The film-camera date stamp burnt into a photo's bottom-right corner. */
object TimestampOverlay {
    /**
     * Draws dateMillis as "'yy MM dd" in the local time zone, in orange, its height and margins
     * scaled to the image's short edge.
     */
    @JvmStatic
    fun drawTimestamp(context: Context, canvas: Canvas, width: Int, height: Int, dateMillis: Long) {
        val shortEdge = minOf(width, height).toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 140, 40)
            textSize = shortEdge * 0.04f
            textAlign = Paint.Align.RIGHT
            setShadowLayer(textSize * 0.2f, 0f, 0f, Color.argb(160, 255, 90, 0))
        }
        val text = SimpleDateFormat("''yy MM dd", Locale.US).format(Date(dateMillis))
        val margin = shortEdge * 0.05f
        canvas.drawText(text, width - margin, height - margin, paint)
    }
}
