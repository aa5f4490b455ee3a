/*
 * Checks postcard settings and renders a postcard: a photo area next to a solid color block that
 * carries a wrapped white quote. createLayout picks the geometry for the layout version, and every
 * render path reads it together with color, quote, rotation and typeface. composeOnBitmap crops a
 * full photo into the layout's photo rectangle. computePhotoRegion and renderPhotoLayer work as a
 * pair for version 2: the first cuts out the photo band, and the second rebuilds a full postcard
 * around that band. toRenderSpec turns the same values into a snapshot envelope.
 */
package app.postcard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.graphics.createBitmap
import androidx.core.graphics.withClip
import animal.collage.snapshot.CreativeEffectId
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope
import animal.collage.snapshot.PostcardColorSnapshotV1
import animal.collage.snapshot.PostcardSnapshotV1
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Configuration for a postcard composition.
 */
class PostcardConfig(
    val color: Int,
    val quote: String,
    val photoScale: Float,
    val rotation: Int,
    val layoutVersion: Int = 2,
    val typeface: Typeface? = null,
) {
    /**
     * Any out-of-range value makes construction throw IllegalArgumentException. The quote limit
     * counts code points, so a surrogate pair counts as one character.
     */
    init {
        require(photoScale in 0.2f..0.75f)
        require(rotation in ALLOWED_ROTATIONS)
        require(layoutVersion == 1 || layoutVersion == 2)
        require(quote.codePointCount(0, quote.length) <= 2000)
    }

    /**
     * Only versions 1 and 2 pass init, so the else branch means version 2. Both builders get a
     * controlSize of 0.
     */
    fun createLayout(compositionWidth: Float, compositionHeight: Float): PostcardGeometry = when (layoutVersion) {
        1 -> CollageUtils.createLayout(
            width = compositionWidth,
            height = compositionHeight,
            photoScale = photoScale,
            controlSize = 0f,
            rotation = rotation,
        )

        else -> CollageUtils.buildRotatedLayout(
            width = compositionWidth,
            height = compositionHeight,
            photoScale = photoScale,
            controlSize = 0f,
            rotation = rotation,
        )
    }

    /**
     * Returns a band centered along the rotation's secondary axis, of length (1 − photoScale) ×
     * that length. For example, height 1000 at scale 0.2 gives bandSize 100 and a band from 100 to
     * 900.
     */
    fun computePhotoRegion(photoWidth: Int, photoHeight: Int): PostcardPhotoLayerCrop {
        require(layoutVersion == 2) {
            "Photo-layer relight is only supported for V2 postcards"
        }
        require(photoWidth > 0 && photoHeight > 0)

        // For 90° and 270° the band cuts across the photo width and keeps the full height.
        // Otherwise it cuts across the height and keeps the full width.
        val orthogonal = rotation == 90 || rotation == 270
        val secondaryLength = if (orthogonal) photoWidth else photoHeight
        val availableHeight = photoScale * secondaryLength.toFloat()
        val bandSize = availableHeight / 2f

        // The coercions keep bandStart a valid index and bandEnd above it, so the band is never
        // empty. A length of 1 gives 0..1.
        val bandStart = floor(bandSize)
            .toInt()
            .coerceIn(0, secondaryLength - 1)
        val bandEnd = ceil(secondaryLength.toFloat() - bandSize)
            .toInt()
            .coerceIn(bandStart + 1, secondaryLength)

        return if (orthogonal) {
            PostcardPhotoLayerCrop(
                bandStart,
                0,
                bandEnd,
                photoHeight,
            )
        } else {
            PostcardPhotoLayerCrop(
                0,
                bandStart,
                photoWidth,
                bandEnd,
            )
        }
    }

    fun composeOnBitmap(baseBitmap: Bitmap): Bitmap {
        val photoRegion: (Float, Float) -> RectF = { width, height ->
            val frame = createLayout(width, height)
            RectF(frame.photoLeft, frame.photoTop, frame.photoRight, frame.photoBottom)
        }
        val drawDecoration: (Canvas, Float, Float) -> Unit = { target, width, height ->
            PostcardTextUtils.drawQuoteBlock(
                target,
                width,
                color,
                quote,
                width / 360f,
                createLayout(width, height),
                typeface,
            )
        }
        require(rotation in ALLOWED_ROTATIONS)

        val isOrthogonal = rotation == 90 || rotation == 270
        // Rotations of 0° and 180° expect a portrait photo, and 90° and 270° expect a landscape
        // one. A mismatch is turned 90° first; a 4000×3000 photo at rotation 0 becomes 3000×4000.
        // Square photos are never turned.
        val swapNeeded = baseBitmap.width != baseBitmap.height &&
            (isOrthogonal != (baseBitmap.width > baseBitmap.height))

        val rotationDelta = if (!swapNeeded) 0f else if (rotation == 270) -90f else 90f

        // A copy exists only when turning is needed, and the finally block recycles only that
        // copy, never baseBitmap.
        val rotated = if (rotationDelta == 0f) baseBitmap else Bitmap.createBitmap(
            baseBitmap,
            0,
            0,
            baseBitmap.width,
            baseBitmap.height,
            Matrix().apply { postRotate(rotationDelta) },
            true,
        )
        try {
            // This is the upright frame the layout is computed in. For 90° and 270° its sides are
            // swapped relative to the bitmap.
            val canvasWidth = if (isOrthogonal) rotated.height else rotated.width
            val canvasHeight = if (isOrthogonal) rotated.width else rotated.height

            val region = photoRegion(canvasWidth.toFloat(), canvasHeight.toFloat())

            // These checks run before result is allocated, so a bad layout throws without leaking
            // a bitmap.
            require(!region.isEmpty)
            require(region.left >= 0 && region.top >= 0)
            require(region.right <= canvasWidth && region.bottom <= canvasHeight)

            val result = createBitmap(rotated.width, rotated.height)
            try {
                val canvas = Canvas(result)
                // Rotates the upright frame by −rotation, then shifts its bounds back to the
                // origin. At 90°, a 3000×4000 frame maps (x, y) to (y, 3000 − x), which fills the
                // 4000×3000 result.
                val mat = Matrix().apply {
                    setRotate(-rotation.toFloat())
                    val bounds = RectF(0f, 0f, canvasWidth.toFloat(), canvasHeight.toFloat())
                    mapRect(bounds)
                    postTranslate(-bounds.left, -bounds.top)
                }
                val inverseMatrix = Matrix()
                // A rotation combined with a translation always inverts, so this check holds.
                check(mat.invert(inverseMatrix))

                canvas.concat(mat)
                // Inside the clip, the inverse cancels the frame transform for the bitmap. The
                // translate moves the photo's center onto the region's center, and everything
                // outside the region is cut off, unscaled.
                canvas.withClip(region) {
                    canvas.translate(
                        region.centerX() - canvasWidth / 2f,
                        region.centerY() - canvasHeight / 2f,
                    )
                    canvas.drawBitmap(rotated, inverseMatrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                }
                // Drawn after the photo and outside the clip, in frame coordinates. It receives
                // width / 360 as its scale argument, which is 3.0 for a 1080-wide frame.
                drawDecoration(canvas, canvasWidth.toFloat(), canvasHeight.toFloat())
            } catch (e: Throwable) {
                result.recycle()
                throw e
            }
            return result
        } finally {
            if (rotated !== baseBitmap) rotated.recycle()
        }
    }

    /**
     * Reassembles [photoLayer] into a full composition with the quote block drawn beside it.
     *
     * The output bitmap dimensions depend on the rotation:
     * - 0° / 180°: width = photoWidth, height = photoHeight / (1 − photoScale), rounded and at least photoHeight + 1
     * - 90° / 270°: width = photoWidth / (1 − photoScale), rounded and at least photoWidth + 1, height = photoHeight
     *
     * @param photoLayer A bitmap covering the photo display band, e.g. the region from
     *   [computePhotoRegion].
     */
    fun renderPhotoLayer(photoLayer: Bitmap): Bitmap {
        require(!photoLayer.isRecycled)
        val pw = photoLayer.width
        val ph = photoLayer.height
        require(layoutVersion == 2) {
            "Photo-layer relight is only supported for V2 postcards"
        }
        require(pw > 0 && ph > 0)

        // Dividing by 1 − photoScale reverses computePhotoRegion's band length: an 800-pixel band
        // at scale 0.2 gives 1000. The +1 floor always leaves room for the block.
        val border = 1f - photoScale
        val isOrthogonal = rotation == 90 || rotation == 270
        val (resultWidth, resultHeight) = if (!isOrthogonal) {
            Pair(pw, (ph / border).roundToInt().coerceAtLeast(ph + 1))
        } else {
            Pair((pw / border).roundToInt().coerceAtLeast(pw + 1), ph)
        }

        val result = createBitmap(resultWidth, resultHeight)
        try {
            val canvas = Canvas(result)
            val portraitW = (if (isOrthogonal) resultHeight else resultWidth).toFloat()
            val portraitH = (if (isOrthogonal) resultWidth else resultHeight).toFloat()
            val frame = createLayout(portraitW, portraitH)

            val mat = Matrix().apply {
                setRotate(-rotation.toFloat())
                val bounds = RectF(0f, 0f, portraitW, portraitH)
                mapRect(bounds)
                postTranslate(-bounds.left, -bounds.top)
            }
            val photoRect = RectF(
                frame.photoLeft, frame.photoTop,
                frame.photoRight, frame.photoBottom,
            )
            // The photo layer is stretched into the mapped rectangle with no canvas transform, so
            // it must already be in output orientation. The concat comes afterwards so that only
            // the quote block is rotated.
            mat.mapRect(photoRect)
            canvas.drawBitmap(photoLayer, null, photoRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

            canvas.concat(mat)
            PostcardTextUtils.drawQuoteBlock(
                canvas,
                portraitW,
                color,
                quote,
                portraitW / 360f,
                frame,
                typeface,
            )
        } catch (e: Throwable) {
            result.recycle()
            throw e
        }
        return result
    }

    /**
     * Builds the snapshot envelope describing this postcard.
     */
    fun toRenderSpec(): CreativeEffectSnapshotEnvelope {
        // Channels are taken from an ARGB int, and alpha is always written as 255. Converting
        // through toString keeps the printed decimal, so 0.3f becomes 0.3 rather than
        // 0.30000001192092896.
        val snapshot = PostcardSnapshotV1(
            strategyVersion = 1,
            layoutId = "postcard_split_v1",
            blockColor = PostcardColorSnapshotV1(
                colorSpaceId = "sRGB",
                red = (color shr 16) and 0xFF,
                green = (color shr 8) and 0xFF,
                blue = color and 0xFF,
                alpha = 255,
            ),
            quote = quote,
            heightRatio = photoScale.toString().toDouble(),
            previewToOutputRotationDegrees = rotation,
        )

        return CreativeEffectSnapshotEnvelope(schemaVersion = 2, creativeType = CreativeEffectId.POSTCARD, snapshot = snapshot)
    }

    companion object {
        /**
         * Both init and composeOnBitmap check rotation against this set.
         */
        val ALLOWED_ROTATIONS = setOf(0, 90, 180, 270)
    }
}
