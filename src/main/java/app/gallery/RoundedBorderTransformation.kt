/*
 * Glide bitmap transformation that draws a rounded, bordered copy of the source at the source's
 * own size. It first fills a rounded rectangle in borderColor over the whole bitmap. It then
 * paints the image inside a rectangle inset by borderWidth, with a smaller corner radius, so only
 * a ring of border stays visible. The cache key, equals and hashCode all use the same three
 * fields, so transformations with equal parameters are interchangeable for caching.
 */
package app.gallery

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import app.camera.Strings
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class RoundedBorderTransformation(
    val radius: Int,
    val borderWidth: Int,
    val borderColor: Int,
) : BitmapTransformation() {
    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int,
    ): Bitmap {
        // The output matches the source size; outWidth and outHeight are ignored. A pooled bitmap
        // can hold old pixels, which is why the canvas is cleared to transparent first.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888).apply {
            setHasAlpha(true)
        }
        val canvas = Canvas(result)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val outerRect = RectF(
            0f,
            0f,
            toTransform.width.toFloat(),
            toTransform.height.toFloat(),
        )
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = borderColor
        }
        // The border is a full filled rounded rectangle. The image drawn on top leaves only the
        // outer borderWidth of it uncovered.
        canvas.drawRoundRect(outerRect, radius.toFloat(), radius.toFloat(), borderPaint)
        val imageRect = RectF(
            borderWidth.toFloat(),
            borderWidth.toFloat(),
            (toTransform.width - borderWidth).toFloat(),
            (toTransform.height - borderWidth).toFloat(),
        )
        // The inner radius shrinks by the border width so the corners stay concentric. For
        // example, radius 12 with border 3 gives 9, and a border of 15 gives 0, which means square
        // inner corners.
        val imageRadius = (radius - borderWidth).coerceAtLeast(0).toFloat()
        // The shader is not translated or scaled, so each source pixel stays at its own position.
        // The inset rectangle therefore crops borderWidth pixels from every edge instead of
        // shrinking the image.
        val shader = BitmapShader(
            toTransform,
            Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP,
        )
        val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            this.shader = shader
        }
        canvas.drawRoundRect(imageRect, imageRadius, imageRadius, imagePaint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key is built from a fixed prefix plus radius, borderWidth and borderColor. Any field
        // added to equals and hashCode must be added here too, or cached bitmaps would be shared
        // wrongly.
        val key = Strings.buildIntPair(
            radius,
            borderWidth,
            "ai.ellalin.lumaq.helper.GalleryThumbnailBorderTransformation.v1:",
            ":",
            ":",
        ).append(borderColor).toString()
        messageDigest.update(key.toByteArray(Charsets.UTF_8))
    }

    override fun equals(other: Any?): Boolean {
        return other is RoundedBorderTransformation &&
            radius == other.radius &&
            borderWidth == other.borderWidth &&
            borderColor == other.borderColor
    }

    /**
     * Standard 31-multiplier combination of the same three fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = radius
        result = 31 * result + borderWidth
        result = 31 * result + borderColor
        return result
    }
}
