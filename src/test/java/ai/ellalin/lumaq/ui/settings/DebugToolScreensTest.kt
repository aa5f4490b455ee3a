package ai.ellalin.lumaq.ui.settings

import ai.ellalin.lumaq.R
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.common.internal.MlKitInitProvider
import app.relight.QrCameraView
import app.consent.ConsentGate
import ai.ellalin.lumaq.LumaQStartupActivity
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/** The Magic debug menu and the debug tools reached from it, each started by Intent and driven through its views. */
@RunWith(RobolectricTestRunner::class)
class DebugToolScreensTest {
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
    fun magicMenuOpensTheDebugTools() {
        val a = start(LumaQMagicActivity::class.java)
        assertTrue(texts().containsAll(listOf(str(R.string.settings_magic_title), str(R.string.settings_debug))))
        click(str(R.string.settings_sandbox_browser))
        assertEquals(LumaQSandboxBrowserActivity::class.java.name, next(a)?.component?.className)
        click(str(R.string.settings_relight_debug_import))
        assertEquals(LumaQRelightDebugImportActivity::class.java.name, next(a)?.component?.className)
        click(str(R.string.ab_test_debug_title))
        assertEquals(LumaQABTestDebugActivity::class.java.name, next(a)?.component?.className)
    }

    @Test
    fun relightDebugImportOpensTheScannerAndReportsAFailedImport() {
        val a = start(LumaQRelightDebugImportActivity::class.java)
        assertTrue(texts().containsAll(listOf(str(R.string.relight_debug_title), str(R.string.relight_debug_empty))))
        click(str(R.string.relight_debug_scan))
        val scan = next(a)!!
        assertEquals(LumaQRelightDebugQrScannerActivity::class.java.name, scan.component?.className)
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("relight_debug_qr_text", "not a relight code"))
        waitUntil("import outcome") { toast() != null && !a.busyState.value }
        assertEquals(emptyList<Any>(), a.importsState.value)
        assertNotEquals(str(R.string.relight_debug_import_success), toast())
    }

    private fun consentAtStartup() {
        if (ConsentGate.consentGiven.get()) return
        val startup = start(LumaQStartupActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LumaQStartupActivity::class.java))
        waitUntil("consent dialog") { views(startup.window.decorView).any { it is TextView && it.text.toString() == str(R.string.startup_personal_info_guide_agree) } }
        views(startup.window.decorView).first { it is TextView && it.text.toString() == str(R.string.startup_personal_info_guide_agree) }.performClick()
        waitUntil("consent") { ConsentGate.consentGiven.get() }
    }

    @Test
    fun relightQrScannerReturnsTheDecodedText() {
        // The scanner needs the startup privacy consent, given as the user does at launch; it has no camera here.
        consentAtStartup()
        // Android creates the manifest's ML Kit init provider once per process; Robolectric installs no manifest providers.
        if (runCatching { MlKitContext.getInstance() }.isFailure) Robolectric.setupContentProvider(MlKitInitProvider::class.java, "ai.ellalin.lumaq.mlkitinitprovider")
        val scanner = start(LumaQRelightDebugQrScannerActivity::class.java)
        val camera = views(scanner.window.decorView).first { it is QrCameraView } as QrCameraView
        camera.onQrCode("{\"schema\":\"lumaq-relight-debug-qr@3\"}") // what the view hands on for a decoded frame
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("{\"schema\":\"lumaq-relight-debug-qr@3\"}", shadowOf(scanner).resultIntent.getStringExtra("relight_debug_qr_text"))
    }
}
