package app.relight.debug.files

import java.io.File

/** Orders directories before files; two of the same kind compare as equal. */
class DirectoryFirstComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int = compareValues(!first.isDirectory, !second.isDirectory)
}
