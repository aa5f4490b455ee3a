/*
 * Checks ExportNames.buildName, which joins a cleaned prefix, the time formatted in a supplied
 * zone and a 12-character code, and ExportNames.build, which supplies these itself. Spaces and
 * punctuation are dropped from the prefix, a prefix left empty falls back to the second argument,
 * and a code that is not 12 upper-case letters or digits is refused.
 */
package app.camera6

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.TimeZone

/** Saved photos and relight exports are named prefix-yyyy-MM-dd-HHmmss + a 12-char code. */
class ExportNamesTest {
    private val at = Date(1_709_296_245_000L) // 2024-03-01T12:30:45Z
    /**
     * Fixes the clock and lets each case choose zone and code; cm_002 is the fallback prefix.
     */
    private fun name(prefix: String, zone: String = "UTC", code: String = "AB12CD34EF56") =
        ExportNames.buildName(prefix, "cm_002", at, { TimeZone.getTimeZone(zone) }, { code })

    @Test
    fun buildsSanitizedTimestampedNames() {
        // The time is formatted in the supplied zone: 12:30:45 in UTC becomes 203045 at UTC+8 and
        // 023045 at UTC-10.
        assertEquals("FujiR-2024-03-01-123045AB12CD34EF56", name(" Fuji R! "))
        assertEquals("cm_002-2024-03-01-203045AB12CD34EF56", name("光影", "Asia/Shanghai"))
        assertEquals("cm_002-2024-03-01-023045AB12CD34EF56", name("", "Pacific/Honolulu"))
        // A lower-case code and an 11-character code are both refused.
        assertThrows(IllegalArgumentException::class.java) { name("x", code = "ab12cd34ef56") }
        assertThrows(IllegalArgumentException::class.java) { name("x", code = "AB12CD34EF5") }
        // build(null) uses the export prefix and a generated code that matches the same pattern.
        assertTrue(Regex("export-\\d{4}-\\d{2}-\\d{2}-\\d{6}[A-Z0-9]{12}").matches(ExportNames.build(null)))
    }
}
