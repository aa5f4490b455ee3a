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
    /** A vendor channel's notification opens the popup: it brings the app to front at its launcher and always closes itself. */
    @Test
    fun popupOpensTheAppOrClosesOnBadPayloads() {
        val empty = Robolectric.buildActivity(LumaQPushPopupActivity::class.java, Intent()).setup().get()
        assertTrue(empty.isFinishing)
        assertNull(shadowOf(empty).nextStartedActivity)

        val popup = Robolectric.buildActivity(LumaQPushPopupActivity::class.java, Intent()).create().get()
        popup.onSysNoticeOpened("Spring event", "Open to see", mapOf("route" to "/event/1"))
        val started = shadowOf(popup).nextStartedActivity
        assertEquals(LumaQStartupActivity::class.java.name, started.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, started.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        assertTrue(popup.isFinishing)

        val unparsable = Robolectric.buildActivity(LumaQPushPopupActivity::class.java, Intent()).create().get()
        unparsable.onParseFailed(Intent())
        assertTrue(unparsable.isFinishing)
    }
}
