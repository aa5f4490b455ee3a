/*
 * Pairs an image file with its pixel width and height.
 */
package app.relight

import java.io.File

internal data class ImageFile(
    val file: File,
    val width: Int,
    val height: Int,
)
