/*
 * Starts a local BackendServer on port 8080, points the API host at loopback through
 * SharedPrefsCache, and calls RelightSyncHelper.resolveVersionOffer with a clock the test
 * controls. release replaces the release the server publishes, VersionOfferStore records a "Later"
 * choice, and each resolve reads the server, the clock and the stored records afresh. Teardown
 * stops the server and blanks the host and both reminder records, so later tests start with no
 * snooze or kept offer.
 */
package app.update

import app.devicemodel.RelightSyncHelper
import app.prefs.SharedPrefsCache
import backend.BackendServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import versioncheck.VersionOfferStore
import androidx.compose.runtime.snapshots.f_2 as VersionFetch

/** The rules of the backend version check: snooze, kept forced offers, fallback when the check fails. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
        server = BackendServer.start(8080)
    }

    @After
    fun stopBackend() {
        BackendServer.stop()
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "")
        SharedPrefsCache.putStringAndCommit("app_update", "force_reminder", "")
        SharedPrefsCache.putStringAndCommit("app_update", "last_reminder", "")
    }

    private fun release(version: String, minimum: String? = null) {
        server.store().release = JsonObject().apply {
            addProperty("appVersion", version); addProperty("buildNumber", "90"); addProperty("title", "LumaQ $version")
            addProperty("releaseNotes", "Faster shutter"); addProperty("storeUrl", "https://store.example/lumaq")
            // remindLaterHours sets the snooze the test steps through. minimumAppVersion is added
            // only when given, and here it makes the offer forced.
            addProperty("remindLaterHours", 24); minimum?.let { addProperty("minimumAppVersion", it) }
        }
    }

    @Test
    fun offersAreSnoozedForcedOffersKeptAndFailuresFallBack() {
        var now = 1_000_000L
        // The clock lambda reads now, so changing now moves time for the next resolve.
        fun resolve() = RelightSyncHelper(VersionOfferStore(), { now }, { _: String -> }).resolveVersionOffer(VersionFetch(app, 27))
        // With no release published there is nothing to offer.
        assertNull(resolve())
        release("1.6.0")
        assertEquals("1.6.0", resolve()!!.targetIdentifier)
        // "Later" on this version hides it for remindLaterHours, not for another version.
        VersionOfferStore().write(UpdateReminderRecord("1.6.0", now))
        assertNull(resolve())
        // Exactly 24 hours after the Later time the offer is still hidden; one millisecond more
        // and it returns.
        now += 24 * 3_600_000L
        assertNull(resolve())
        now += 1
        assertEquals("1.6.0", resolve()!!.targetIdentifier)
        release("1.6.1")
        // Back inside the window 1.6.1 is still offered, because the Later record names 1.6.0.
        now -= 1
        assertEquals("1.6.1", resolve()!!.targetIdentifier)
        // A forced offer ignores the snooze and is kept for when the check fails.
        release("1.7.0", minimum = "1.7.0")
        VersionOfferStore().write(UpdateReminderRecord("1.7.0", now))
        assertTrue(resolve()!!.isForce)
        BackendServer.stop()
        assertEquals("1.7.0", resolve()!!.targetIdentifier)
        server = BackendServer.start(8080)
        // A freshly started server publishes no release, and that answer drops the kept forced
        // offer, so the next failure offers nothing.
        assertNull(resolve())
        BackendServer.stop()
        assertNull(resolve())
    }
}
