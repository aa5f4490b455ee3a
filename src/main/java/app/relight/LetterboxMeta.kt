/*
 * Holds a crop rectangle, scale factor, padding offsets and content dimensions together.
 */
package app.relight

import android.graphics.Rect

data class LetterboxMeta(
    val crop: Rect,
    val scale: Float,
    val padX: Int,
    val padY: Int,
    val contentWidth: Int,
    val contentHeight: Int,
)
