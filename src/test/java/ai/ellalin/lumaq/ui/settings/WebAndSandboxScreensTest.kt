package ai.ellalin.lumaq.ui.settings

import ai.ellalin.lumaq.R
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.os.Handler
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.File

/** The sandbox file browser and the operation-position web page (debug and campaign screens). */
@RunWith(RobolectricTestRunner::class)
class WebAndSandboxScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /**
     * Compose's UI dispatcher is one per JVM: a test that ended with its callback still queued leaves it stalled
     * (Robolectric drops the queue) and nothing recomposes after that. Its callback is posted again before each test,
     * and the looper is drained after each test.
     */
    @Before
    fun reviveComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        (AndroidUiDispatcher::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(dispatcher) as Handler).post(callback as Runnable)
        dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        idle()
    }

    @After
    fun drainLooper() = idle()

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

    /** Visible texts of every window: compose text nodes and shown TextViews. */
    private fun texts(): List<String> = roots().flatMap { r ->
        nodes(r).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } } +
            views(r).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    }

    /** Clicks the nearest clickable holder of [text]: a compose node or a view. */
    private fun click(text: String) {
        val node = roots().flatMap(::nodes).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        if (node != null) {
            var n: SemanticsNode? = node
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            n!!.config[SemanticsActions.OnClick].action!!.invoke()
        } else {
            var v: View? = roots().flatMap(::views).first { it is TextView && it.isShown && it.text.toString() == text }
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            v!!.performClick()
        }
        idle()
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(200) { idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what; on screen: ${texts()}")
    }

    @Test
    fun sandboxBrowserListsRootsOpensFoldersAndPreviewsJson() {
        File(app.filesDir, "cfg.json").writeText("""{"b":1,"a":{"d":null,"c":2}}""")
        val a = start(LumaQSandboxBrowserActivity::class.java)
        assertTrue(texts().toString(), texts().containsAll(listOf(str(R.string.settings_sandbox_browser_root_title), "[files]", "[cache]")))
        click("[files]")
        assertTrue(texts().contains("cfg.json"))
        click("cfg.json")
        waitUntil("json preview") { texts().any { it.trimStart().startsWith("{") } }
        val json = texts().first { it.trimStart().startsWith("{") }
        assertTrue(json, json.indexOf("\"a\"") < json.indexOf("\"b\"") && json.indexOf("\"c\"") < json.indexOf("\"d\""))
        click(str(R.string.settings_sandbox_browser_close))
        assertFalse(texts().contains(str(R.string.settings_sandbox_browser_close)))
        // The bar's back button climbs to the list of roots, and from there leaves the screen.
        fun back() { roots().flatMap(::nodes).first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke(); idle() }
        back()
        assertTrue(texts().containsAll(listOf(str(R.string.settings_sandbox_browser_root_title), "[cache]")))
        assertFalse(a.isFinishing)
        back()
        assertTrue(a.isFinishing)
    }

    @Test
    fun selroDexWebLoadsHttpsPagesAndRefusesOtherLinks() {
        fun open(url: String) = start(LumaQSelroDexWebActivity::class.java,
            Intent(app, LumaQSelroDexWebActivity::class.java)
                .putExtra("extra_operation_position_title", "Spring event")
                .putExtra("extra_operation_position_url", url))
        val good = open("https://example.com/event")
        assertTrue(texts().contains("Spring event"))
        assertEquals("https://example.com/event", views(good.window.decorView).filterIsInstance<WebView>().single().url)
        assertFalse(texts().contains(str(R.string.settings_operation_position_invalid_link)))
        val bad = open("http://example.com/event")
        assertTrue(texts().contains(str(R.string.settings_operation_position_invalid_link)))
        assertTrue(views(bad.window.decorView).none { it is WebView })
    }
}
