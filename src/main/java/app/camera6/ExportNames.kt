/*
 * Builds export file names of the form prefix-date-time followed by a twelve-character random
 * code. The public entry points supply the current time, the default time zone and a
 * SecureRandom-backed code, then delegate to the internal buildName. Its provider parameters let a
 * caller fix the zone and code, and capturedAt fixes the clock. The prefix keeps only letters,
 * digits, underscore and hyphen, and falls back to an id when nothing is left.
 */
package app.camera6

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Suppress("unused")
object ExportNames {
    val random = SecureRandom()

    /**
     * The mode's album prefix is used, and the mode id replaces it when the prefix is blank or
     * filters away completely.
     */
    fun buildName(definition: CameraModeDefinition): String {
        val capturedAt = Date()
        return buildName(
            prefix = definition.albumFilenamePrefix,
            fallbackId = definition.id,
            capturedAt = capturedAt,
            timeZoneProvider = { TimeZone.getDefault() },
            randomCodeProvider = { randomAlphaNumeric(12) },
        )
    }

    /** A fresh export name with [stem] as its prefix; "export" stands in when there is none. */
    fun build(stem: String?): String =
        buildName(
            prefix = stem.orEmpty(),
            fallbackId = "export",
            capturedAt = Date(),
            timeZoneProvider = { TimeZone.getDefault() },
            randomCodeProvider = { randomAlphaNumeric(12) },
        )

    fun sourceName(filename: String): String = buildString { append(filename); append("_source") }

    internal fun buildName(
        prefix: String,
        fallbackId: String,
        capturedAt: Date,
        timeZoneProvider: () -> TimeZone,
        randomCodeProvider: () -> String,
    ): String {
        val codePart = randomCodeProvider()
        val zone = timeZoneProvider()
        // Any code that is not exactly twelve characters from A-Z and 0-9 is rejected, so the code
        // part never holds separators or lowercase letters.
        require(codePart.length == 12 && codePart.all { it in "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" }) {
            "randomCode must contain exactly 12 uppercase alphanumeric characters"
        }
        // A new formatter is built on each call with the caller's zone, so the same instant gives
        // different date and time parts in different zones.
        val datePart = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = zone
        }.format(capturedAt)
        val timePart = SimpleDateFormat("HHmmss", Locale.US).apply {
            timeZone = zone
        }.format(capturedAt)
        // An empty prefix falls back to the mode id, both before and after filtering.
        val sanitizedPrefix = prefix.trim().ifEmpty { fallbackId }
            .replace(Regex("[^A-Za-z0-9_-]"), "")
            .ifEmpty { fallbackId }
        // There is no separator between time and code: prefix "Cam", time 14:05:09 and code
        // ABC123DEF456 give "Cam-yyyy-MM-dd-140509ABC123DEF456".
        return "$sanitizedPrefix-$datePart-$timePart$codePart"
    }

    /**
     * Each character is drawn on its own from the 36-symbol alphabet that buildName accepts.
     */
    private fun randomAlphaNumeric(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }
}
