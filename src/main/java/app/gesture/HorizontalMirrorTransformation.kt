/*
 * Glide bitmap transformation that mirrors the whole bitmap horizontally, ignoring the pool and
 * the requested output size. Its fixed id bytes feed the disk cache key, and equality is identity
 * with a constant hash, so the single instance always yields the same cache key.
 */
package app.gesture

import android.graphics.Bitmap
import app.lumaq.support.LumaUtils
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

object HorizontalMirrorTransformation : BitmapTransformation() {
    val ID_BYTES =
        "ai.ellalin.lumaq.ui.HorizontalMirrorTransformation.v1".toByteArray(Charsets.UTF_8)

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int,
    ): Bitmap = support.PipelineUtils.mirrorBitmap(toTransform, true)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = 2054069238
}
