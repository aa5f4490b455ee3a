/*
 * Checks formatJson apart from any screen. Keys are sorted at every depth, including objects
 * inside arrays, indentation is two spaces, and nulls are kept.
 */
package ai.ellalin.lumaq.ui.settings

import android.app.Application
import app.relight.debug.formatJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules under the settings and debug screens. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun jsonPreviewsAreSortedAndIndented() {
        assertEquals("{\n  \"a\": [\n    {\n      \"c\": 1,\n      \"d\": null\n    }\n  ],\n  \"b\": 2\n}", formatJson(""" {"b":2,"a":[{"d":null,"c":1}]} """).getOrThrow())
        // A valid JSON root that is neither an object nor an array, such as 42, is refused just
        // like unparsable text.
        assertTrue(formatJson("42").isFailure)
        assertTrue(formatJson("{broken").isFailure)
    }

}
