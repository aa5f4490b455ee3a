/*
 * Implements the animal co-photo creative effect, version 1, by redrawing the target bitmap in
 * place. The material image bytes come from the asset cache or, when allowed, from the displayed
 * selection. The bytes are checked against the snapshot's SHA-256 and pixel size. Then, in the
 * preview orientation, the material is center-cropped into the top half and the middle of the
 * original photo fills the bottom half. A rotation matrix and its inverse map between the preview
 * orientation and the bitmap's own orientation.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF

import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.AssetCacheStore
import pelnerex.gallery.PreparedSelectionCache

import animal.collage.snapshot.AnimalCoPhotoSnapshot
import animal.collage.snapshot.CreativeEffectId
import animal.collage.snapshot.CreativeEntry
import animal.collage.snapshot.CreativeHandler
import animal.collage.snapshot.CreativeVersionKey
import animal.collage.snapshot.CreativeWorkingImage

import app.postcard.ValueMapper

import java.security.MessageDigest

class PreviewBitmapRenderer(
    val assets: AssetCacheStore,
    val fallbackEnabled: Boolean,
) : CreativeHandler {
    override fun getKey() = CreativeVersionKey(CreativeEffectId.ANIMAL_CO_PHOTO, 1)

    override fun process(target: CreativeWorkingImage, snapshot: CreativeEntry) {
        val animal = snapshot as AnimalCoPhotoSnapshot
        val identity = PelneRexIdentity(
            animal.playID,
            animal.categoryID,
            animal.themeID,
            animal.materialID,
        )
        // A cached identity whose read returns null fails as missing and does not fall back to the
        // selection cache.
        val asset = if (assets.hasAsset(identity)) {
            assets.readAsset(identity) ?: throw IllegalArgumentException("animal_asset_missing")
        } else {
            // error() throws IllegalStateException here, while the other missing cases throw
            // IllegalArgumentException with the same message.
            if (!fallbackEnabled) error("animal_asset_missing")
            PreparedSelectionCache.findDisplayed(animal)?.material?.jpegBytes ?: throw IllegalArgumentException("animal_asset_missing")
        }
        // Each digest byte is passed through ValueMapper(13), the results are joined with no
        // separator, and the string must equal the snapshot's sha256 exactly.
        require(MessageDigest.getInstance("SHA-256").digest(asset).joinToString("", transform = { ValueMapper(13)(it) as CharSequence }) == animal.materialAsset.sha256) { "animal_asset_digest_mismatch" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this fills outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.decodeByteArray(asset, 0, asset.size, bounds)
        require(bounds.outWidth == animal.materialAsset.pixelWidth && bounds.outHeight == animal.materialAsset.pixelHeight) { "animal_asset_dimensions_mismatch" }
        val base = target.bitmap
        val quadrants = animal.previewToOutputRotationDegrees
        require(quadrants == 0 || quadrants == 90 || quadrants == 180 || quadrants == 270)
        // For 90 or 270 the working size swaps the base's sides, so a 4000x3000 base gives a
        // 3000x4000 working area.
        val workingWidth = if (quadrants == 90 || quadrants == 270) base.height else base.width
        val workingHeight = if (quadrants == 90 || quadrants == 270) base.width else base.height
        // Integer division picks the sample size: a 6000x8000 material over a 3000x4000 working
        // area gives min(2, 2) = 2; a smaller material gives 0, which is raised to 1.
        val sampleSize = maxOf(1, minOf(bounds.outWidth / maxOf(1, workingWidth), bounds.outHeight / maxOf(1, workingHeight)))
        val materialBitmap = BitmapFactory.decodeByteArray(asset, 0, asset.size, BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: error("animal_asset_decode_failed")
        // The canvas draws into base itself, so the original pixels are read from this copy.
        val baseCopy = base.copy(base.config ?: Bitmap.Config.ARGB_8888, false) ?: error("animal_base_copy_failed")
        try {
            // In preview orientation: material on the top half, the original photo on the bottom half.
            val canvas = Canvas(base)
            // Rotating by the negative angle and then shifting to the origin maps working space
            // onto the base: with 90 degrees, 3000x4000 rotates to (0,-3000,4000,0) and the shift
            // of +3000 in y gives (0,0,4000,3000).
            val forward = Matrix().apply { setRotate(-quadrants.toFloat()) }
            val bounds = RectF(0f, 0f, workingWidth.toFloat(), workingHeight.toFloat())
            forward.mapRect(bounds)
            forward.postTranslate(-bounds.left, -bounds.top)
            val inverse = Matrix()
            if (!forward.invert(inverse)) error("animal_preview_transform_invalid")
            canvas.save()
            canvas.concat(forward)
            val halfHeight = workingHeight / 2f
            drawCenterCrop(canvas, materialBitmap, RectF(0f, 0f, workingWidth.toFloat(), halfHeight))
            val photoClip = RectF(0f, halfHeight, workingWidth.toFloat(), workingHeight.toFloat())
            canvas.save()
            canvas.clipRect(photoClip)
            // The x shift is zero and the y shift is a quarter of the working height: with height
            // 4000 the photo moves down 1000, so its rows 1000 to 3000 land in the clipped bottom
            // half.
            canvas.translate(photoClip.centerX() - workingWidth / 2f, photoClip.centerY() - halfHeight)
            // Drawing through the inverse, under the forward matrix already on the canvas, cancels
            // the rotation, so the copy keeps its own orientation apart from the shift.
            canvas.drawBitmap(baseCopy, inverse, Paint(Paint.FILTER_BITMAP_FLAG))
            canvas.restore()
            // Each restore matches one of the two saves, leaving the canvas state balanced.
            canvas.restore()
        } finally {
            // Only the copy and the decoded material are recycled; the target's bitmap stays
            // alive.
            baseCopy.recycle()
            materialBitmap.recycle()
        }
    }

    companion object {
        @JvmStatic
        fun drawCenterCrop(canvas: Canvas, bitmap: Bitmap, bounds: RectF) {
            // The larger ratio makes the bitmap cover the bounds: 1000x1000 into 3000x2000 scales
            // by 3 to 3000x3000, centered, so 500 rows are cut at the top and at the bottom.
            val scale = maxOf(bounds.width() / bitmap.width, bounds.height() / bitmap.height)
            val width = bitmap.width * scale
            val height = bitmap.height * scale
            val drawRect = RectF(
                bounds.centerX() - width / 2f,
                bounds.centerY() - height / 2f,
                bounds.centerX() + width / 2f,
                bounds.centerY() + height / 2f,
            )
            canvas.save()
            // The clip keeps the overflow out of the rest of the canvas, and restore removes it
            // afterward.
            canvas.clipRect(bounds)
            canvas.drawBitmap(bitmap, null, drawRect, Paint(Paint.FILTER_BITMAP_FLAG))
            canvas.restore()
        }
    }
}
