package ai.ellalin.lumaq.ui.settings

import ai.ellalin.lumaq.R
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.abtest.ABTestOverrides
import app.relight.debug.formatCacheSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings screens and the debug tools reached from them, each started by Intent and driven through its views. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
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

    /** The latest toast's text, plain or with the app's own text view. */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast() ?: (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Test
    fun settingsScreenOpensItsEntries() {
        val a = start(LumaQSettingsActivity::class.java)
        assertTrue(texts().containsAll(listOf(str(R.string.settings_title), str(R.string.guest_settings_default_nickname))))
        val entries = mapOf(
            R.string.settings_about_page_title to LumaQAboutActivity::class.java,
            R.string.settings_feedback to LumaQFeedbackActivity::class.java,
            R.string.settings_clear_cache_backup to LumaQClearCacheBackupActivity::class.java,
        )
        entries.forEach { (title, target) -> click(str(title)); assertEquals(target.name, next(a)?.component?.className) }
        // Signed out, the profile row leads to sign-in.
        click(str(R.string.guest_settings_default_nickname))
        assertEquals(LumaQLoginActivity::class.java.name, next(a)?.component?.className)
    }

    @Test
    fun guestSettingsEditsTheNicknameThroughTheEditor() {
        val a = start(LumaQGuestSettingsActivity::class.java)
        click(str(R.string.guest_settings_default_nickname))
        val editIntent = next(a)!!
        assertEquals(LumaQNicknameEditActivity::class.java.name, editIntent.component?.className)
        assertEquals(str(R.string.guest_settings_default_nickname), editIntent.getStringExtra("extra_nickname"))

        // The editor: rejected names stay, a good one goes back trimmed.
        val e = start(LumaQNicknameEditActivity::class.java, editIntent)
        val input = views(e.window.decorView).filterIsInstance<EditText>().single()
        input.setText("  Official Mia ")
        click(str(R.string.nickname_done))
        assertEquals(str(R.string.nickname_sensitive_error), toast())
        assertFalse(e.isFinishing)
        input.setText("x".repeat(40))
        assertEquals(32, input.text.length)
        input.setText("  Mia ")
        click(str(R.string.nickname_done))
        assertTrue(e.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        assertEquals("Mia", shadowOf(e).resultIntent.getStringExtra("extra_nickname"))

        shadowOf(a).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(e).resultIntent)
        idle()
        assertTrue(texts().toString(), texts().contains("Mia"))
    }

    @Test
    fun aboutListsThePoliciesAndOpensThemInTheLegalPage() {
        val a = start(LumaQAboutActivity::class.java)
        assertTrue(texts().containsAll(listOf("Version: 1.5.9(83)", str(R.string.settings_about_user_agreement), str(R.string.settings_about_privacy_policy))))
        click(str(R.string.settings_about_privacy_policy))
        val page = next(a)!!
        assertEquals(LumaQLegalDocumentWebActivity::class.java.name, page.component?.className)
        assertEquals(str(R.string.settings_about_privacy_policy), page.getStringExtra("extra_title"))

        val legal = start(LumaQLegalDocumentWebActivity::class.java, page)
        assertEquals(page.getStringExtra("extra_url"), views(legal.window.decorView).filterIsInstance<WebView>().single().url)
        assertFalse(texts().contains(str(R.string.settings_about_invalid_link)))
        val bad = start(LumaQLegalDocumentWebActivity::class.java, Intent(page).putExtra("extra_url", "http://docs.example/x.html"))
        assertTrue(views(bad.window.decorView).none { it is WebView })
        assertTrue(texts().contains(str(R.string.settings_about_invalid_link)))
        click(str(R.string.settings_about_retry))
        assertTrue(bad.isFinishing)
    }

    /**
     * The sizes come from the photo store, which can't open in this tree (PolaroidRecordStore's hidden strings, see
     * the notes): the screen still shows both sections, and nothing can be cleared while the sizes are unknown.
     */
    @Test
    fun clearCacheShowsBothSectionsAndClearsNothingUnmeasured() {
        File(app.cacheDir, "big.tmp").writeBytes(ByteArray(3 * 1024 * 1024))
        start(LumaQClearCacheBackupActivity::class.java)
        waitUntil("sections") { texts().containsAll(listOf(str(R.string.settings_clear_cache_backup), str(R.string.settings_cache_app_album), str(R.string.settings_cache_temporary_file))) }
        val clears = roots().flatMap(::nodes).filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == str(R.string.settings_cache_clear) } }
        assertEquals(2, clears.size)
        clears.forEach { var n: SemanticsNode? = it; while (n!!.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            assertTrue(n.config.contains(SemanticsProperties.Disabled)) }
        assertTrue(File(app.cacheDir, "big.tmp").exists())
    }

    @Test
    fun cacheSizesAreFormatted() {
        assertEquals("0 MB", formatCacheSize(52427, "MB", "GB"))
        assertEquals("0.1 MB", formatCacheSize(60000, "MB", "GB"))
        assertEquals("1.5 MB", formatCacheSize(1572864, "MB", "GB"))
        assertEquals("1024 MB", formatCacheSize(1073741823, "MB", "GB"))
        assertEquals("1 GB", formatCacheSize(1073741824, "MB", "GB"))
    }

    @Test
    fun abTestDebugShowsTheInstallIdAndExperiments() {
        start(LumaQABTestDebugActivity::class.java)
        assertTrue(texts().containsAll(listOf(str(R.string.ab_test_debug_title), str(R.string.ab_test_debug_install_id),
            ABTestOverrides.runtime!!.identityProvider.getInstallId())))
    }

}
