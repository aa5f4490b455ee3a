/*
 * Reports whether a file is a directory, as a reusable predicate.
 */
package app.filter

import java.io.File

object IsDirectoryFunction : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isDirectory
    }
}
