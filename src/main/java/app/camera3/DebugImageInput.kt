package app.camera3

import java.io.File

/**
 * An image file used as debug input.
 */
data class DebugImageInput(
    val file: File,
    /** True when the file was taken from the image path. */
    val fromImagePath: Boolean,
)
