/*
 * Provides face-mask geometry, sparkle placement checks, postcard config parsing and layout for a
 * collage. buildFaceMask clips a landmark outline with sideOfLine. isInsideAnyMask, hitsAnyMask
 * and isClearOfPeers turn 0..1 star positions into pixels and test them against those masks and
 * against each other. parsePostcardJson and fromSnapshot validate their input with require before
 * building a PostcardConfig. createLayout splits a view into a colour block and a photo area for
 * four rotations, and buildRotatedLayout reuses its upright result.
 */
package app.postcard

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import animal.collage.snapshot.PostcardSnapshotV1
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object CollageUtils {

    /**
     * buildFaceMask walks these landmark positions in this order as one closed polygon, so
     * reordering them changes the mask shape.
     */
    val faceOutlineIndices = intArrayOf(10,338,297,332,284,251,389,356,454,323,361,288,397,365,379,378,400,377,152,148,176,149,150,136,172,58,132,93,234,127,162,21,54,103,67,109)
    val leftEyeIndices = intArrayOf(
        70, 63, 105, 66, 107, 55, 65, 52, 53, 46,
    )
    val rightEyeIndices = intArrayOf(
        336, 296, 334, 293, 300, 285, 295, 282, 283, 276,
    )

    // Clips the face outline to the part on or below the line through the lowest point of each side.
    fun buildFaceMask(landmarks: ArrayList<SparklePoint>): RetroSparkleFaceMask? {
        // Any other count yields no mask; requiring exactly this count also keeps every index in
        // the three arrays in bounds.
        if (landmarks.size != 478) return null
        val leftEyeBottom = leftEyeIndices.map { landmarks[it] }.maxBy { it.y }
        val rightEyeBottom = rightEyeIndices.map { landmarks[it] }.maxBy { it.y }
        val innerEye = if (leftEyeBottom.x <= rightEyeBottom.x) leftEyeBottom else rightEyeBottom
        val outerEye = if (leftEyeBottom.x <= rightEyeBottom.x) rightEyeBottom else leftEyeBottom

        val oval = faceOutlineIndices.map { landmarks[it] }
        val clipped = mutableListOf<SparklePoint>()
        // Starting from the last point lets the first pass handle the edge that closes the
        // polygon.
        var previous = oval.last()
        var previousSide = sideOfLine(previous, innerEye, outerEye)
        oval.forEach { point ->
            val side = sideOfLine(point, innerEye, outerEye)
            val previousInside = previousSide >= 0f
            val currentInside = side >= 0f
            // A crossing point is added where the signed distance reaches zero: previousSide 0.1
            // and side -0.3 give amount 0.1 / 0.4 = 0.25 of the way from previous to point.
            if (previousInside != currentInside) {
                val denominator = previousSide - side
                val amount = if (denominator == 0f) 0f else previousSide / denominator
                clipped += SparklePoint(
                    previous.x + (point.x - previous.x) * amount,
                    previous.y + (point.y - previous.y) * amount,
                )
            }
            // A side of exactly zero counts as kept, so a point on the line survives without an
            // added crossing.
            if (currentInside) clipped += point
            previous = point
            previousSide = side
        }
        // This happens, for example, when the whole outline lies above the line.
        if (clipped.size < 3) return null
        return RetroSparkleFaceMask(clipped)
    }


    /**
     * Returns the vertical distance of point below the line, positive for larger y: a line from
     * (0, 0.4) to (1, 0.6) and the point (0.5, 0.7) give lineY 0.5 and a result of 0.2. A vertical
     * line uses the larger end y.
     */
    fun sideOfLine(
        point: SparklePoint,
        lineStart: SparklePoint,
        lineEnd: SparklePoint,
    ): Float {
        val px = point.x
        val py = point.y
        val ax = lineStart.x
        val ay = lineStart.y
        val bx = lineEnd.x
        val by = lineEnd.y
        val denominator = bx - ax
        val lineY = if (denominator == 0f) {
            max(ay, by)
        } else {
            ay + (by - ay) * (px - ax) / denominator
        }
        return py - lineY
    }


    /**
     * The radius is sizeDp times density over the square root of two, so 20 dp at density 2 is
     * about 28.3 px; no masks or a non-positive overlay size gives false.
     */
    fun isInsideAnyMask(
        star: RetroSparkleStar,
        masks: List<RetroSparkleFaceMask>,
        overlayWidth: Int,
        overlayHeight: Int,
        mirrorX: Boolean,
        density: Float,
    ): Boolean {
        if (masks.isEmpty() || overlayWidth <= 0 || overlayHeight <= 0) return false
        val normalizedX = if (mirrorX) 1f - star.x else star.x
        val starCenterX = normalizedX * overlayWidth
        val starCenterY = star.y * overlayHeight
        val sparkleRadius = star.sizeDp * density / sqrt(2f)
        return masks.any { it.coversPoint(starCenterX, starCenterY, sparkleRadius) }
    }


    /**
     * Here x is not mirrored and sizeDp scales by the shorter overlay side rather than density:
     * 0.1 on a 1080 by 1920 overlay gives 108 / 1.414, about 76.4 px.
     */
    fun hitsAnyMask(
        x: Float,
        y: Float,
        sizeDp: Float,
        masks: List<RetroSparkleFaceMask>,
        overlayWidth: Int,
        overlayHeight: Int,
    ): Boolean {
        if (masks.isEmpty() || overlayWidth <= 0 || overlayHeight <= 0) return false
        val centerX = x * overlayWidth
        val centerY = y * overlayHeight
        val sparkleRadius = sizeDp * min(overlayWidth, overlayHeight) / sqrt(2f)
        return masks.any { it.coversPoint(centerX, centerY, sparkleRadius) }
    }


    /**
     * Missing keys throw JSONException and failed checks throw IllegalArgumentException. The quote
     * limit counts code points, not chars, so a surrogate pair counts once.
     */
    fun parsePostcardJson(json: JSONObject): PostcardConfig {
        val schemaVersion = json.getInt("schema_version")
        require(schemaVersion == 1 || schemaVersion == 2)
        require(json.getString("effect_id") == "postcard")
        val quote = json.getString("quote")
        require(quote.codePointCount(0, quote.length) <= 2_000)
        return PostcardConfig(
            color = json.getInt("block_color"),
            quote = quote,
            photoScale = json.getDouble("height_ratio").toFloat(),
            rotation = json.getInt("capture_orientation_degrees"),
            layoutVersion = schemaVersion,
        )
    }


    fun fromSnapshot(
        snapshot: PostcardSnapshotV1,
        typeface: Typeface?,
    ): PostcardConfig {
        // Only an opaque sRGB colour in the postcard_split_v1 layout with an allowed rotation is
        // accepted.
        require(snapshot.layoutId == "postcard_split_v1")
        val color = snapshot.blockColor
        require(color.colorSpaceId == "sRGB")
        require(color.alpha == 255)
        require(snapshot.previewToOutputRotationDegrees in PostcardConfig.ALLOWED_ROTATIONS)
        // Alpha has been checked to be 255, so red 255, green 128 and blue 0 pack to 0xFFFF8000.
        return PostcardConfig(
            color = (color.alpha shl 24) or
                (color.red shl 16) or
                (color.green shl 8) or
                color.blue,
            quote = snapshot.quote,
            photoScale = snapshot.heightRatio.toFloat(),
            rotation = snapshot.previewToOutputRotationDegrees,
            typeface = typeface,
        )
    }

    /**
     * A peer with the same id, such as the star itself, is skipped; every other peer must sit two
     * dp clear. Two 20 dp stars at density 2 need 28.3 + 28.3 + 4 = 60.6 px between centres, so 60
     * px fails. Squared distances avoid a square root.
     */
    fun isClearOfPeers(
        star: RetroSparkleStar,
        peers: List<RetroSparkleStar>,
        masks: List<RetroSparkleFaceMask>,
        overlayWidth: Int,
        overlayHeight: Int,
        mirrorX: Boolean,
        density: Float,
    ): Boolean {
        if (isInsideAnyMask(star, masks, overlayWidth, overlayHeight, mirrorX, density)) return false
        if (overlayWidth <= 0 || overlayHeight <= 0) return false
        val screenX = if (mirrorX) 1f - star.x else star.x
        val centerX = screenX * overlayWidth
        val centerY = star.y * overlayHeight
        val radius = star.sizeDp * density / sqrt(2f)
        return peers.isEmpty() || peers.all { previous ->
            if (previous.id == star.id) return@all true
            val previousScreenX = if (mirrorX) 1f - previous.x else previous.x
            val previousX = previousScreenX * overlayWidth
            val previousY = previous.y * overlayHeight
            val previousRadius = previous.sizeDp * density / sqrt(2f)
            val minimumDistance = radius + previousRadius + density * 2f
            val dx = centerX - previousX
            val dy = centerY - previousY
            !(dx * dx + dy * dy < minimumDistance * minimumDistance)
        }
    }


    /**
     * An input of 0.8 becomes 0.75 for either 16:9 spelling and 0.7 for any other ratio.
     */
    fun coerceForRatio(outputRatio: String, value: Float): Float {
        return if (outputRatio == "16:9" || outputRatio == "16x9") {
            value.coerceIn(0.25f, 0.75f)
        } else {
            value.coerceIn(0.3f, 0.7f)
        }
    }

    /**
     * Truncates toward zero: 3 dp at density 2.625 is 7.875, returned as 7.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * A double too large for Float, such as 1e40, becomes infinite on conversion and is rejected.
     */
    fun getFiniteFloat(json: JSONObject, key: String): Float {
        val value = json.getDouble(key).toFloat()
        require(value.isFinite()) { "Invalid star collage numeric value" }
        return value
    }

    fun getNormalizedFloat(json: JSONObject, key: String): Float {
        val value = getFiniteFloat(json, key)
        // Both ends of the range pass.
        require(value in 0f..1f) { "Invalid star collage normalized value" }
        return value
    }


    fun loadPostcardFont(context: Context): Typeface {
        // Falls back to the serif family when getFont returns null.
        return ResourcesCompat.getFont(context, R.font.postcard_peak) ?: Typeface.SERIF
    }

    /**
     * The block takes the clamped scale along the split axis and the photo takes the rest.
     * Arguments follow the order buildRotatedLayout reads back: block, photo, the translation that
     * moves a full-size centred photo to the photo area's centre, text centre at the block centre,
     * text width, angle, then a handle on the dividing edge, controlSize from one end but never
     * past its middle.
     */
    fun createLayout(
        width: Float,
        height: Float,
        photoScale: Float,
        controlSize: Float,
        rotation: Int,
    ): PostcardGeometry {
        require(width > 0f && height > 0f)
        val scale = photoScale.coerceIn(0.2f, 0.75f)
        // mod turns -90 into 270, and any value that is not a multiple of 90 falls to the upright
        // branch.
        val orientation = rotation.mod(360)
        return when {
            orientation == 90 -> {
                val boundary = width * (1f - scale)
                PostcardGeometry(boundary, 0f, width, height, 0f, 0f, boundary, height, (boundary - width) / 2f, 0f, (boundary + width) / 2f, height / 2f, height * 0.8f, 90f, boundary, (height - controlSize).coerceAtLeast(height / 2f))
            }
            orientation == 180 -> {
                val boundary = height * (1f - scale)
                PostcardGeometry(0f, boundary, width, height, 0f, 0f, width, boundary, 0f, (boundary - height) / 2f, width / 2f, (boundary + height) / 2f, width * 0.8f, 180f, controlSize.coerceAtMost(width / 2f), boundary)
            }
            orientation == 270 -> {
                val boundary = width * scale
                PostcardGeometry(0f, 0f, boundary, height, boundary, 0f, width, height, boundary / 2f, 0f, boundary / 2f, height / 2f, height * 0.8f, -90f, boundary, controlSize.coerceAtMost(height / 2f))
            }
            else -> {
                // For 1000 by 2000 at scale 0.4: boundary 800, block on top, photo shifted down
                // 400, text centre (500, 400).
                val boundary = height * scale
                PostcardGeometry(0f, 0f, width, boundary, 0f, boundary, width, height, 0f, boundary / 2f, width / 2f, boundary / 2f, width * 0.8f, 0f, (width - controlSize).coerceAtLeast(width / 2f), boundary)
            }
        }
    }

    /**
     * Keeps the upright geometry and replaces only the text width and angle. For 1000 by 2000 at
     * scale 0.4, blockHeight is 800, so 90 or 270 yields min(447.8, 640) = 447.8 and other angles
     * yield 592.9.
     */
    fun buildRotatedLayout(
        width: Float,
        height: Float,
        photoScale: Float,
        controlSize: Float,
        rotation: Int,
    ): PostcardGeometry {
        val layout = createLayout(width, height, photoScale, controlSize, 0)
        val normalized = rotation.mod(360)
        val blockHeight = layout.blockBottom - layout.blockTop
        val maxWidth = when (normalized) {
            90, 270 -> min(width * 0.44783714f, blockHeight * 0.8f)
            else -> width * 0.5928753f
        }
        return PostcardGeometry(
            layout.blockLeft, layout.blockTop, layout.blockRight, layout.blockBottom,
            layout.photoLeft, layout.photoTop, layout.photoRight, layout.photoBottom,
            layout.photoTranslationX, layout.photoTranslationY, layout.textCenterX, layout.textCenterY,
            maxWidth,
            when (normalized) {
                90 -> 90f
                180 -> 180f
                270 -> -90f
                else -> 0f
            },
            layout.handleCenterX, layout.handleCenterY,
        )
    }

    /**
     * At 90, (0.2, 0.3) becomes (0.3, 0.8); any angle that is not a quarter turn returns an
     * unchanged copy.
     */
    fun rotatePoint(degrees: Int, point: PointF): PointF {
        return when (degrees.mod(360)) {
            90 -> PointF(point.y, 1f - point.x)
            180 -> PointF(1f - point.x, 1f - point.y)
            270 -> PointF(1f - point.y, point.x)
            else -> PointF(point.x, point.y)
        }
    }

    /**
     * No click listener is attached here. Non-primary buttons get a faint white fill and a border
     * whose width is rounded from density, so density 2.625 gives 3 px.
     */
    fun createDialogButton(
        activity: CameraCaptureActivity,
        labelRes: Int,
        primary: Boolean,
    ): TextView {
        return TextView(activity).apply {
            setText(labelRes)
            setTextColor(ContextCompat.getColor(activity, R.color.settings_primary_text))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.common_dialog_text_size))
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            val fillColor = if (primary) {
                ContextCompat.getColor(activity, R.color.settings_primary_action)
            } else {
                Color.argb(26, 255, 255, 255)
            }
            val radius = activity.resources.getDimensionPixelSize(R.dimen.common_dialog_corner_radius).toFloat()
            val strokeColor = Color.argb(20, 255, 255, 255)
            val strokeWidth = if (primary) 0 else Math.round(1 * activity.resources.displayMetrics.density)
            background = GradientDrawable().apply {
                setColor(fillColor)
                cornerRadius = radius
                if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
            }
        }
    }
}
