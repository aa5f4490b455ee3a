package app.relight.debug

import app.relight.debug.files.DirectoryFirstComparator
import java.io.File
import java.util.Locale

// Falls back to a case-insensitive name order when the delegate ranks both files equally.
internal class FileNameComparator(
    @JvmField val delegate: DirectoryFirstComparator
) : Comparator<File> {
    override fun compare(
        first: File,
        second: File
    ): Int {
        // The delegate's order wins; names only break ties.
        val kindComparison = delegate.compare(first, second)
        if (kindComparison != 0) return kindComparison

        // Locale.ROOT keeps the order independent of the device locale. Names that differ only in
        // case compare as 0.
        return compareValues(
            first.name.lowercase(Locale.ROOT),
            second.name.lowercase(Locale.ROOT)
        )
    }
}
