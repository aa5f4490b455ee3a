/*
 * Turns detected face boxes in 0..1 frame coordinates into a crop rectangle just below the largest
 * face. It falls back to defaultCrop when there is no face or when the computed crop is empty or
 * too small.
 */
package app.collage

import kotlin.math.max
import kotlin.math.min

internal object FaceCropper {
    private val fullFrameCrop = PaletteRegion(0f, 0f, 1f, 1f)
    private val defaultCrop = PaletteRegion(0.18f, 0.32f, 0.82f, 0.92f)

    fun chooseCrop(faceBounds: List<PaletteRegion>): PaletteRegion {
        // Prefer the largest detected face as the palette-sampling source.
        val dominantFace = faceBounds.maxByOrNull {
            (it.right - it.left) * (it.bottom - it.top)
        } ?: return defaultCrop
        val faceWidth = dominantFace.right - dominantFace.left
        val faceHeight = dominantFace.bottom - dominantFace.top
        val centerX = (dominantFace.left + dominantFace.right) / 2f
        // halfWidth is 1.25 face widths, so the crop spans 2.5 face widths. Example: a face
        // 0.4..0.6 wide and 0.2..0.4 high gives left 0.25, right 0.75, top 0.45 and bottom min(1,
        // 1.0) = 1.0.
        val halfWidth = faceWidth * 1.25f

        // Crop a region centered on the face horizontally, starting just below it.
        val left = max(0f, centerX - halfWidth)
        val top = min(1f, dominantFace.bottom + faceHeight * 0.25f)
        val right = min(1f, centerX + halfWidth)
        val bottom = min(1f, dominantFace.bottom + faceHeight * 3f)

        // A face touching the lower edge clamps both top and bottom to 1, so the crop is empty and
        // falls back. A crop covering under 0.02 of the frame also falls back.
        if (right <= left || bottom <= top) return defaultCrop
        if ((bottom - top) * (right - left) < 0.02f) {
            return defaultCrop
        }
        return PaletteRegion(left, top, right, bottom)
    }
}
