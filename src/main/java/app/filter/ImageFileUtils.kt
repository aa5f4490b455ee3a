/*
 * Shared helpers for naming image files and counting stored ones.
 */
package app.filter

import java.io.File
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object ImageFileUtils {
    /**
     * Formats instants in UTC, so the output does not depend on the device time zone.
     */
    val timestampFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.US).withZone(ZoneOffset.UTC)

    fun countNonEmptyFiles(rawRootDir: File): Int {
        // A missing or unlistable directory yields 0.
        return rawRootDir.listFiles().orEmpty().count { it.isFile && it.length() > 0L }
    }

    fun formatImageName(imageId: Long): String {
        // Pads to 16 hex digits: id 255 gives IMG_00000000000000ff_.
        return "IMG_" + String.format(Locale.US, "%016x", imageId) + "_"
    }
}
