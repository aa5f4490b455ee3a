/*
 * Names one rectangular region of an image.
 */
package app.relight

import android.graphics.Rect

data class ImageVariant(
    val name: String,
    val rect: Rect,
)
