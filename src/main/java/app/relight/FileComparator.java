/*
 * Sorts files by their path relative to a fixed base directory, computed by
 * RelightPhotoFiles.relativePathOf and compared with Kotlin compareValues.
 */
package app.relight;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders files by their path relative to the base directory. */
public final class FileComparator implements Comparator<File> {
    public final int mode;
    public final File base;

    public FileComparator(File file, int mode) {
        this.mode = mode;
        this.base = file;
    }

    @Override
    public int compare(File first, File second) {
        // Both branches compute the same comparison, so mode does not change the order.
        switch (this.mode) {
            case 0:
                // compareValues places a null relative path before any non-null one.
                return ComparisonsKt.compareValues(RelightPhotoFiles.relativePathOf(this.base, first), RelightPhotoFiles.relativePathOf(this.base, second));
            default:
                return ComparisonsKt.compareValues(RelightPhotoFiles.relativePathOf(this.base, first), RelightPhotoFiles.relativePathOf(this.base, second));
        }
    }
}
