package app.update

import ai.ellalin.lumaq.ui.settings.reviveComposeDispatcher
import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.LumaQStartupActivity
import android.widget.TextView
import org.robolectric.annotation.Config
import ai.ellalin.lumaq.R
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.prefs.SharedPrefsCache
import backend.BackendServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The backend version check on the camera home. UpdatePopupGate registers and checks once per process (as page
 * tracking does), so this class runs in a sandbox of its own (own class loader = a fresh process): the
 * instrumentedPackages entry only gives it that separate sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.update"])
class UpdatePopupTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
        server = BackendServer.start(8080)
    }

    @After
    fun stopBackend() {
        idle()
        BackendServer.stop()
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "")
        SharedPrefsCache.putStringAndCommit("app_update", "force_reminder", "")
        SharedPrefsCache.putStringAndCommit("app_update", "last_reminder", "")
    }

    private fun release(version: String, minimum: String? = null) {
        server.store().release = JsonObject().apply {
            addProperty("appVersion", version); addProperty("buildNumber", "90"); addProperty("title", "LumaQ $version")
            addProperty("releaseNotes", "Faster shutter"); addProperty("storeUrl", "https://store.example/lumaq")
            addProperty("remindLaterHours", 24); minimum?.let { addProperty("minimumAppVersion", it) }
        }
    }

    /**
     * Compose's UI dispatcher is one per JVM: a test that ended with its callback still queued leaves it stalled
     * (Robolectric drops the queue) and nothing recomposes after that. Its callback is posted again before each test,
     * and the looper is drained after each test.
     */
    @Before
    fun revive() {
        reviveComposeDispatcher()
        idle()
    }

    /** Runs the main looper with the clock moved on a frame, so compose recomposes. */
    private fun idle() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    /** Windows opened by this test (earlier tests' windows stay registered in the JVM). */
    private val before = allRoots().toSet()
    private fun allRoots(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
    private fun roots(): List<View> = allRoots().filter { it !in before }
    private fun nodes(view: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) out += nodes(view.getChildAt(i))
        return out
    }
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts() = roots().flatMap(::nodes).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun waitUntil(cond: () -> Boolean) { for (i in 0 until 400) { idle(); if (cond()) return; Thread.sleep(25) } }

    @Test
    fun cameraHomeOffersANewerReleaseAndOpensTheStore() {
        release("1.6.0")
        // The user agrees to the privacy notice at launch; that starts the app's services, the update gate among them.
        val startup = Robolectric.buildActivity(LumaQStartupActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LumaQStartupActivity::class.java)).setup().get()
        val agree = app.getString(R.string.startup_personal_info_guide_agree)
        waitUntil { views(startup.window.decorView).any { it is TextView && it.text.toString() == agree } }
        views(startup.window.decorView).first { it is TextView && it.text.toString() == agree }.performClick()
        idle()
        val home = Robolectric.buildActivity(CameraCaptureActivity::class.java).setup().get()
        waitUntil { texts().contains("LumaQ 1.6.0") }
        assertTrue(texts().toString(), texts().containsAll(listOf("LumaQ 1.6.0", app.getString(R.string.app_update_now))))
        var n: SemanticsNode? = roots().flatMap(::nodes).first { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == app.getString(R.string.app_update_now) } }
        while (n!!.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://store.example/lumaq", store.dataString)
        assertTrue(texts().none { it == "LumaQ 1.6.0" })
    }
}
