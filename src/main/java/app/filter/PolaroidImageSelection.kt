package app.filter

import java.io.File

/**
 * Value type: two selections are equal when both the file and the mirror flag match.
 */
data class PolaroidImageSelection(
    val file: File,
    val mirrorHorizontal: Boolean
)
