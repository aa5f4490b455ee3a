/*
 * Exercises the sandbox file browser through its compose nodes: the list of roots, opening the
 * files folder, the ordering of entries, the JSON preview and the back button. It also checks the
 * operation-position web page, which is built from a title extra and a URL extra and loads only
 * https links. Every step relies on ComposeScreens idling the looper after each action.
 */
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
class WebAndSandboxScreensTest : ComposeScreens() {
    @Test
    fun sandboxBrowserListsRootsOpensFoldersAndPreviewsJson() {
        // Test files: a nested JSON with unsorted keys, a name with a capital first letter and an
        // empty folder.
        File(app.filesDir, "cfg.json").writeText("""{"b":1,"a":{"d":null,"c":2}}""")
        File(app.filesDir, "Zeta.json").writeText("{}")
        File(app.filesDir, "notes").mkdir()
        val a = start(LumaQSandboxBrowserActivity::class.java)
        assertTrue(texts().toString(), texts().containsAll(listOf(str(R.string.settings_sandbox_browser_root_title), "[files]", "[cache]")))
        click("[files]")
        // Folders first, then names whatever their case.
        assertEquals(listOf("[notes]", "cfg.json", "Zeta.json"), texts().filter { it in listOf("[notes]", "cfg.json", "Zeta.json") })
        click("cfg.json")
        // The preview appears asynchronously and is recognised by its text starting with a brace.
        waitUntil("json preview") { texts().any { it.trimStart().startsWith("{") } }
        val json = texts().first { it.trimStart().startsWith("{") }
        // The preview sorts keys at every depth: "a" comes before "b" at the top, and "c" before
        // "d" inside "a".
        assertTrue(json, json.indexOf("\"a\"") < json.indexOf("\"b\"") && json.indexOf("\"c\"") < json.indexOf("\"d\""))
        click(str(R.string.settings_sandbox_browser_close))
        assertFalse(texts().contains(str(R.string.settings_sandbox_browser_close)))
        // The bar's back button climbs to the list of roots, and from there leaves the screen.
        fun back() { roots().flatMap(::nodes).first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke(); idle() }
        // back() clicks the first clickable node in semantics traversal order, which has to be the
        // bar's back button. From a folder, the first press returns to the roots list.
        back()
        assertTrue(texts().containsAll(listOf(str(R.string.settings_sandbox_browser_root_title), "[cache]")))
        assertFalse(a.isFinishing)
        back()
        // On the roots list, back finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun selroDexWebLoadsHttpsPagesAndRefusesOtherLinks() {
        // Each call starts a fresh activity with the same title and the given URL.
        fun open(url: String) = start(LumaQSelroDexWebActivity::class.java,
            Intent(app, LumaQSelroDexWebActivity::class.java)
                .putExtra("extra_operation_position_title", "Spring event")
                .putExtra("extra_operation_position_url", url))
        val good = open("https://example.com/event")
        assertTrue(texts().contains("Spring event"))
        assertEquals("https://example.com/event", views(good.window.decorView).filterIsInstance<WebView>().single().url)
        assertFalse(texts().contains(str(R.string.settings_operation_position_invalid_link)))
        // An http URL gets the invalid-link message and no WebView.
        val bad = open("http://example.com/event")
        assertTrue(texts().contains(str(R.string.settings_operation_position_invalid_link)))
        assertTrue(views(bad.window.decorView).none { it is WebView })
    }
}
