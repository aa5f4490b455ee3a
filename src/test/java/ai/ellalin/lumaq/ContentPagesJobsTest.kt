/*
 * Robolectric tests for three screens: the meme gallery fed by a local backend, the campaign web
 * page, and the Flutter container. Before each test the shared prefs cache is cleared and refilled
 * with a dev environment and a loopback API host. After each test the local server is stopped. The
 * gallery test must start the server with serveAnimalMemes before building the activity. It then
 * polls the Compose semantics texts until the served names appear.
 */
package ai.ellalin.lumaq

import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import ai.ellalin.lumaq.flutter.LumaQFlutterActivity
import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.prefs.SharedPrefsCache
import backend.BackendServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Pages opened from the camera and from links: the animal-meme gallery, the campaign web page, the Flutter container. */
@RunWith(RobolectricTestRunner::class)
class ContentPagesJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SharedPrefsCache.cache.clear()
        // These keys are written before any activity is built, so screens that read them at
        // startup see the dev environment and the loopback host.
        SharedPrefsCache.putString("ai.lm.magic", "runtime_environment", "dev")
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
    }

    @After
    fun stop() = BackendServer.stop()

    /**
     * Walks the whole view tree from the decor view and collects the semantics nodes of every
     * Compose root it meets, since the Compose content sits inside ordinary view groups.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is RootForTest) out += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /**
     * Nodes without a Text property add nothing because of orEmpty, so plain layout nodes drop out
     * of the list.
     */
    private fun texts(activity: Activity) = nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun waitUntil(what: () -> Boolean) {
        // Up to 500 rounds of draining the main looper, checking, and sleeping 10 ms, so about
        // five seconds or more before the timeout. The sleep gives background work such as the
        // local request time to finish.
        repeat(500) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    @Test
    fun memeGalleryShowsTheServedCatalog() {
        serveAnimalMemes()
        val gallery = Robolectric.buildActivity(PelneRexGalleryActivity::class.java).setup().get()
        // "Nap cat" is the material name in the served play, and "Sleepy" is its theme. The theme
        // is checked only after the material has shown up.
        waitUntil { "Nap cat" in texts(gallery) }
        assertTrue("Sleepy" in texts(gallery))
    }

    // Android skips onStart/onResume of an activity that finishes in onCreate, so only a valid launch is set up fully.
    private fun campaign(id: String, url: String, fallback: String? = null) = Robolectric.buildActivity(LumaQCampaignActivity::class.java,
        Intent(app, LumaQCampaignActivity::class.java).putExtra("campaign_id", id).putExtra("content_url", url)
            .apply { fallback?.let { putExtra("fallback_url", it) } }).create().apply { if (!get().isFinishing) start().postCreate(null).resume().visible() }.get()

    @Test
    fun campaignPageLoadsItsAddressAndRefusesOthers() {
        val page = campaign("spring-1", "https://app.example/e/spring-1")
        ShadowLooper.idleMainLooper()
        assertFalse(page.isFinishing)
        // The web view should load exactly the content_url that was passed, with no rewriting.
        assertEquals("https://app.example/e/spring-1", shadowOf(page.webView!!).lastLoadedUrl)
        page.onBackPressed()
        assertTrue(page.isFinishing)
        // a bad id, a page outside the app's site, a fallback with a port: closed at once
        assertTrue(campaign("Bad!", "https://app.example/e/1").isFinishing)
        assertTrue(campaign("e1", "https://evil.example/e/1").isFinishing)
        assertTrue(campaign("e1", "http://app.example/e/1").isFinishing)
        assertTrue(campaign("e1", "https://app.example/e/1", "https://app.example:8443/f").isFinishing)
    }

    @Test
    fun flutterContainerShowsLoadingAndKeepsOnePage() {
        // Each launch runs the full lifecycle through setup(), keyed by its route request id.
        fun open(id: String) = Robolectric.buildActivity(LumaQFlutterActivity::class.java,
            Intent(app, LumaQFlutterActivity::class.java).putExtra("lumaq.flutter.route_request_id", id)).setup().get()
        val first = open("r1")
        // While loading, the overlay shows the loading text and the close button stays hidden.
        assertEquals(View.VISIBLE, first.overlay.visibility)
        assertEquals(app.getString(R.string.flutter_container_loading), first.message.text.toString())
        assertEquals(View.GONE, first.closeButton.visibility)
        // a newer page replaces the old one
        val second = open("r2")
        // Opening r2 finishes r1, so only one container page stays alive.
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)
    }
}

/** The backend stand-in on this machine, serving one animal-meme play with one material. */
internal fun serveAnimalMemes() {
    // Listens on port 8080 and adds one play holding one category, one theme and one material.
    BackendServer.start(8080).store().plays.add(JsonParser.parseString("""
    {"playId":"play_muaxwq52_6hqoth","playName":"Animal memes","playNameEn":"Animal memes","versionNo":1,
     "categories":[{"categoryId":"cats","categoryName":"Cats","categoryNameEn":"Cats","sort":1,
       "themes":[{"themeId":"sleepy","themeName":"Sleepy","themeNameEn":"Sleepy","sort":1,
         "materials":[{"materialId":"m1","materialName":"Nap cat","materialNameEn":"Nap cat","sort":1,
           "imageUrl":"https://img.example/m1.jpg"}]}]}]}""").asJsonObject)
}
