/*
 * Pairs a bitmap with its color space, defaulting to sRGB when none is given.
 */
package animal.collage.snapshot

import android.graphics.Bitmap

data class CreativeWorkingImage(
    val bitmap: Bitmap,
    val colorSpace: CreativeColorSpace = CreativeColorSpace.SRGB,
)
