/*
 * Draws the star collage onto a copy of a photo. The bitmap is turned a quarter turn when its
 * shape disagrees with the cardinal capture orientation, copied to a mutable ARGB_8888 bitmap, and
 * drawn on through a canvas turned the other way, so StarCollageRenderer works in an upright
 * frame. The caller's bitmap is never recycled or drawn on.
 */
package app.postcard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

class CollageCapture(
    val normalizedFingerGroups: ArrayList<List<PointF>>,
    val normalizedAvoidanceRegions: ArrayList<NormalizedAvoidanceRegion>,
    val color: Int,
    val orientation: Int,
) {
    init {
        // Other values, such as -90 or 45, throw IllegalArgumentException, so the mod(360) calls
        // below leave the value unchanged.
        require(orientation in cardinalAngles) {
            "Star collage capture orientation must be cardinal"
        }
    }

    fun renderRotated(baseBitmap: Bitmap): Bitmap {
        var rotated = baseBitmap
        val normalizedOrientation = orientation.mod(360)
        // Turns the bitmap by a quarter when its shape does not match the capture orientation.
        val isSquare = baseBitmap.width == baseBitmap.height
        val isSideways = normalizedOrientation == 90 || normalizedOrientation == 270
        val isLandscape = baseBitmap.width > baseBitmap.height
        // For example, orientation 0 with a 400x300 bitmap is not sideways but is landscape, so
        // the bitmap turns 90 degrees into portrait. Orientation 90 with the same bitmap needs no
        // turn.
        val rotationAngle = when {
            isSquare || isSideways == isLandscape -> 0f
            normalizedOrientation == 270 -> -90f
            else -> 90f
        }
        if (rotationAngle != 0f) {
            val matrix = Matrix().apply { postRotate(rotationAngle) }
            rotated = Bitmap.createBitmap(
                baseBitmap,
                0,
                0,
                baseBitmap.width,
                baseBitmap.height,
                matrix,
                true,
            )
        }
        val collaged = rotated.copy(Bitmap.Config.ARGB_8888, true)
        // Only the intermediate rotated bitmap is recycled; the caller keeps its own bitmap.
        if (rotated !== baseBitmap && !rotated.isRecycled) {
            rotated.recycle()
        }
        val canvas = Canvas(collaged)
        val width = collaged.width.toFloat()
        val height = collaged.height.toFloat()
        val isRotated90 = normalizedOrientation
            .mod(360)
            .let { it == 90 || it == 270 }
        val drawableWidth = if (isRotated90) height else width
        val drawableHeight = if (isRotated90) width else height
        val orientationDegrees = when (normalizedOrientation) {
            90 -> 270
            270 -> 90
            else -> normalizedOrientation
        }
        val checkpoint = canvas.save()
        // Turning by the inverse of the orientation maps the upright frame back onto the bitmap.
        // For orientation 90, the 270 branch sends a drawing point (x, y) to (y, height - x), so a
        // frame height wide and width tall fills the bitmap with its top on the bitmap's left
        // edge.
        when (orientationDegrees.mod(360)) {
            90 -> {
                canvas.translate(width, 0f)
                canvas.rotate(90f)
            }
            180 -> {
                canvas.translate(width, height)
                canvas.rotate(180f)
            }
            270 -> {
                canvas.translate(0f, height)
                canvas.rotate(-90f)
            }
        }
        StarCollageRenderer.drawCollage(
            canvas = canvas,
            width = drawableWidth,
            height = drawableHeight,
            color = color,
            normalizedFingerGroups = normalizedFingerGroups,
            normalizedAvoidanceRegions = normalizedAvoidanceRegions,
        )
        canvas.restoreToCount(checkpoint)
        return collaged
    }

    companion object {
        val cardinalAngles = setOf(0, 90, 180, 270)
    }
}
