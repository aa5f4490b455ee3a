package app.gesture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.widget.AppCompatImageView
import app.camera.creative.OverlayOutlineProvider
import app.filter.LoadTicket
import app.filter.PhotoDisplayLoader
import app.lumaq.support.LumaUtils

/**
 * One thumbnail of the [ThumbnailStrip]: the photo cropped into a 4 dp rounded square, outlined
 * in white as it expands to the selected size.
 */
class PolaroidImageView(context: Context) : AppCompatImageView(context) {
    val density = resources.displayMetrics.density
    val loader: PhotoDisplayLoader = LumaUtils.getRegistryForContext(context)
    var loadHandle: LoadTicket? = null
    /** Content key of the record whose image this view shows or is loading. */
    var boundKey: String? = null

    /** 0 collapsed, 1 fully expanded; the outline fades in with it. */
    var selectionProgress = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2f * density
    }

    init {
        scaleType = ScaleType.CENTER_CROP
        outlineProvider = OverlayOutlineProvider(this, 1)
        clipToOutline = true
    }

    /** Cancels the load and drops the image, so the view can show another record. */
    fun clearImage() {
        loader.cancel(loadHandle)
        loadHandle = null
        boundKey = null
        setImageDrawable(null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (selectionProgress <= 0f) return
        outlinePaint.alpha = (255 * selectionProgress.coerceAtMost(1f)).toInt()
        val inset = outlinePaint.strokeWidth / 2f
        canvas.drawRoundRect(inset, inset, width - inset, height - inset, 4f * density, 4f * density, outlinePaint)
    }
}
