package app.filter

import java.io.File

/**
 * Decides whether the relight editor may open for an album record; the instance is handed to the
 * background face check.
 */
class RelightEntryChecker {
    companion object {
        /** RAW-category camera modes that relight still accepts; none are listed. */
        @JvmField
        val RAW_RELIGHT_MODES: Set<String> = emptySet()

        /** The record's negative (its normal map, normal.png) exists and is not empty. */
        @JvmStatic
        fun hasNegative(record: PolaroidRecord): Boolean =
            record.normalImagePath?.let { File(it) }?.let { it.isFile && it.length() > 0L } ?: false
    }
}
