/*
 * A Robolectric test for LumaQPushPopupActivity with three intents: no extras, a full push
 * payload, and an extraMap that is not JSON. With the full payload, it opens LumaQStartupActivity
 * with CLEAR_TOP and SINGLE_TOP set. In all three cases it finishes, and the two bad payloads
 * start nothing.
 */
package ai.ellalin.lumaq.push

import ai.ellalin.lumaq.LumaQStartupActivity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushPopupJobTest {
    /** A vendor channel's notification opens the popup with the push's title, summary and extras: it brings the app to front at its launcher and always closes itself. */
    @Test
    fun popupOpensTheAppOrClosesOnBadPayloads() {
        val empty = Robolectric.buildActivity(LumaQPushPopupActivity::class.java, Intent()).setup().get()
        assertTrue(empty.isFinishing)
        assertNull(shadowOf(empty).nextStartedActivity)

        val opened = Intent().putExtra("title", "Spring event").putExtra("summary", "Open to see").putExtra("extraMap", """{"route":"/event/1"}""")
        val popup = Robolectric.buildActivity(LumaQPushPopupActivity::class.java, opened).setup().get()
        val started = shadowOf(popup).nextStartedActivity
        assertEquals(LumaQStartupActivity::class.java.name, started.component?.className)
        // Masks the started intent's flags, so other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, started.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        assertTrue(popup.isFinishing)

        // An extraMap that fails JSON parsing closes the popup without opening the app.
        val unparsable = Robolectric.buildActivity(LumaQPushPopupActivity::class.java, Intent().putExtra("extraMap", "not json")).setup().get()
        assertTrue(unparsable.isFinishing)
        assertNull(shadowOf(unparsable).nextStartedActivity)
    }
}
