/*
 * Checks that deep links reach the campaign screen through LumaQRouteEntryActivity, both before
 * and after consent. Each test resets the consent and diagnostics flags and the prefs cache,
 * starts a local backend that knows campaign "spring-1", and points the app at it. A link that
 * comes before consent is parked in RouteRuntime's pendingLaunch and taken by the next screen that
 * resumes. A link that comes after consent is served at once.
 */
package ai.ellalin.lumaq.routing

import activity.ParsedRoute
import activity.RouteRuntime
import activity.RouteSource
import ai.ellalin.lumaq.LumaQApp
import ai.ellalin.lumaq.LumaQStartupActivity
import ai.ellalin.lumaq.MainActivity
import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import android.content.Intent
import android.net.Uri
import app.consent.ConsentGate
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Deep links (lumaq://op/event/{id}, https://link.app.example/op/event/{id}) open the campaign page. */
@RunWith(RobolectricTestRunner::class)
class RouteEntryJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val runtime get() = RouteRuntime.instance()

    @Before
    fun freshProcess() {
        SharedPrefsCache.cache.clear()
        ConsentGate.consentGiven.set(false)
        LumaQApp.diagnosticsStarted.set(false)
        // the campaign is resolved by the backend stand-in (dev environment pointed at this machine)
        BackendServer.start(8080).store().campaigns["spring-1"] =
            JsonObject().apply { addProperty("contentUrl", "https://app.example/e/spring-1") }
        SharedPrefsCache.putString("ai.lm.magic", "runtime_environment", "dev")
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
    }

    @After
    fun stop() = BackendServer.stop()

    /**
     * Only create() runs, so each assertion sees what the entry screen chose in onCreate: finish,
     * forward to startup, or park the route.
     */
    private fun open(uri: String) = Robolectric.buildActivity(
        LumaQRouteEntryActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, LumaQRouteEntryActivity::class.java),
    ).create().get()

    /**
     * Polls up to 500 rounds, about five seconds of sleep. Each round drains the main looper, then
     * pops started intents until the campaign one appears. Other intents popped on the way are
     * dropped, so later nextStartedActivity checks see only later starts. Null means no campaign
     * launch came in time.
     */
    private fun campaignLaunch(): Intent? {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            while (true) {
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component?.className == LumaQCampaignActivity::class.java.name) return next
            }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun coldLinkWaitsForConsentThenOpensTheCampaign() {
        val entry = open("lumaq://op/event/spring-1")
        assertTrue(entry.isFinishing)
        // Before consent the link is not served: the entry forwards to the startup screen and
        // parks the route with its id and the scheme it came by.
        assertEquals(LumaQStartupActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        val parked = runtime.pendingLaunch.primary as ParsedRoute
        assertEquals("spring-1", parked.route.id)
        assertEquals(RouteSource.CUSTOM_SCHEME, parked.source)
        // consent given: the next screen that resumes takes the parked link
        LumaQApp.initializeDiagnosticsAfterConsent(app)
        ConsentGate.consentGiven.set(true)
        // setup() runs MainActivity through resume, which is where the parked route is taken.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val launch = campaignLaunch()!!
        assertEquals("spring-1", launch.getStringExtra("campaign_id"))
        // The content URL matches the value stored for spring-1 in the backend during setup.
        assertEquals("https://app.example/e/spring-1", launch.getStringExtra("content_url"))
        assertNull(runtime.pendingLaunch.primary)
    }

    @Test
    fun warmAppLinkOpensTheCampaignAtOnceAndBadLinksOpenNothing() {
        LumaQApp.initializeDiagnosticsAfterConsent(app)
        ConsentGate.consentGiven.set(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The main screen is already up, so the https form is served straight away instead of
        // being parked.
        open("https://link.app.example/op/event/spring-1")
        assertEquals("spring-1", campaignLaunch()!!.getStringExtra("campaign_id"))
        // invalid and unknown links finish without opening anything or parking a route
        for (bad in listOf("lumaq://op/event/Bad!", "https://link.app.example/op/other/x")) {
            assertTrue(open(bad).isFinishing)
        }
        ShadowLooper.idleMainLooper()
        // campaignLaunch already drained the queue, so null here means neither bad link started
        // anything.
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(runtime.pendingLaunch.primary)
    }
}
