/*
 * Draws a Star Collage snapshot onto a working image. The theme becomes one ARGB color,
 * finger-group points become PointF lists, and avoidance regions become center-and-radii regions;
 * these feed a CollageCapture whose rotated render is drawn back over the target bitmap.
 */
package app.image

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import animal.collage.snapshot.CreativeEffectId
import animal.collage.snapshot.CreativeEntry
import animal.collage.snapshot.CreativeHandler
import animal.collage.snapshot.CreativeVersionKey
import animal.collage.snapshot.CreativeWorkingImage
import animal.collage.snapshot.StarCollageSnapshot
import app.postcard.CollageCapture
import app.postcard.NormalizedAvoidanceRegion

/**
 * Star Collage renderer.
 *
 * Rebuilds the strokes and avoidance regions from the snapshot and draws them via
 * [CollageCapture.renderRotated].
 */
class ShapeLayerRenderer : CreativeHandler {
    /**
     * Built anew on each call; names Star Collage, version 1.
     */
    override fun getKey() = CreativeVersionKey(
        CreativeEffectId.STAR_COLLAGE,
        1
    )

    override fun process(target: CreativeWorkingImage, snapshot: CreativeEntry) {
        // A snapshot of another type fails here with ClassCastException.
        val entry = snapshot as StarCollageSnapshot
        val theme = entry.theme
        val strokeColor = Color.argb(
            theme.alpha, theme.red, theme.green, theme.blue,
        )
        val fingerGroups = entry.fingerGroups.map { group ->
            group.points.map { p -> PointF(p.x.toFloat(), p.y.toFloat()) }
        }
        val avoidanceRegions = entry.avoidanceRegions.map { r ->
            NormalizedAvoidanceRegion(
                r.center.x.toFloat(),
                r.center.y.toFloat(),
                r.radiusX.toFloat(),
                r.radiusY.toFloat(),
            )
        }
        // floorMod keeps the orientation within 0 to 359 even when it is negative: -90 gives 270
        // and 450 gives 90.
        val occlusionSnapshot = CollageCapture(
            normalizedFingerGroups = ArrayList(fingerGroups),
            normalizedAvoidanceRegions = ArrayList(avoidanceRegions),
            color = strokeColor,
            orientation = Math.floorMod(entry.captureOrientation.degrees, 360),
        )
        val originalBitmap = target.bitmap
        val rendered = occlusionSnapshot.renderRotated(originalBitmap)
        try {
            Canvas(originalBitmap).drawBitmap(rendered, 0f, 0f, null)
        } finally {
            // Only a separate result bitmap that is still live gets recycled; the target bitmap
            // stays intact.
            if (rendered !== originalBitmap && !rendered.isRecycled) {
                rendered.recycle()
            }
        }
    }
}
