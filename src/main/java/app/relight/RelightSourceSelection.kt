/*
 * Pairs a selected source file with the FileRole it plays.
 */
package app.relight

import java.io.File

internal data class RelightSourceSelection(
    val file: File,
    val role: FileRole
)
