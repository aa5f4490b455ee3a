/*
 * Pairs an image file with a horizontal-mirror flag. @JvmField exposes file as a plain field to
 * Java.
 */
package app.filter

import java.io.File

data class PolaroidImageSelection(
    @JvmField val file: File,
    val mirrorHorizontal: Boolean
)
