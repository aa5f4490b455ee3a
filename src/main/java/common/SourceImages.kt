package common

import java.io.File
import java.io.FileFilter
import java.io.FileNotFoundException

/** The source image of a relight work dir, found by a filter over the dir's files. */
object SourceImages {
    /** The first file of [root] (by name) that [filter] accepts; FileNotFoundException when none. */
    @JvmStatic
    fun resolve(root: File, filter: FileFilter): SourceImage =
        SourceImage(root.listFiles(filter)?.minByOrNull { it.name } ?: throw FileNotFoundException("No source image in $root"))
}

class SourceImage(val file: File)
