/*
 * Drives the Magic debug menu and the tools it opens inside Robolectric, using the ComposeScreens
 * helpers to start activities, read the visible texts, click by text and pop the next started
 * Intent. The share-logs test rebuilds the app's process state, including the logger, the prefs
 * cache, consent and the FileProvider roots, so that the log is written under this test's files
 * dir, and then reads the zipped log back through the content resolver. Consent is given by
 * clicking the startup dialog. The scanner test also installs the ML Kit init provider when it is
 * missing.
 */
package ai.ellalin.lumaq.ui.settings

import ai.ellalin.lumaq.R
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.common.internal.MlKitInitProvider
import app.relight.QrCameraView
import app.consent.ConsentGate
import ai.ellalin.lumaq.LumaQApp
import ai.ellalin.lumaq.LumaQStartupActivity
import android.net.Uri
import androidx.core.content.FileProvider
import app.prefs.SharedPrefsCache
import app.util.Logger
import java.io.File
import java.util.zip.ZipInputStream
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
class DebugToolScreensTest : ComposeScreens() {
    @Test
    fun magicMenuOpensTheDebugTools() {
        val a = start(LumaQMagicActivity::class.java)
        assertTrue(texts().containsAll(listOf(str(R.string.settings_magic_title), str(R.string.settings_debug))))
        click(str(R.string.settings_sandbox_browser))
        // next(a) pops the oldest started Intent, so each click must be followed by its own check
        // in the same order, or a later assertion would read an earlier launch.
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
        // Hands the import screen a non-relight text as the scanner's result, under the same extra
        // key the scanner itself returns.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("relight_debug_qr_text", "not a relight code"))
        // The import finishes asynchronously, so this polls until a toast exists and busyState has
        // dropped back to false.
        waitUntil("import outcome") { toast() != null && !a.busyState.value }
        // A refused code adds nothing to importsState, and the toast is anything but the success
        // text.
        assertEquals(emptyList<Any>(), a.importsState.value)
        assertNotEquals(str(R.string.relight_debug_import_success), toast())
    }

    @Test
    fun shareLogsSharesTheLogFileWrittenSinceTheStart() {
        // A new process: the previous test's logger still writes into that test's files, so the app starts again.
        Logger.shutdown()
        // The prefs cache and the consent flag are static and outlive the earlier test, so both
        // are reset before onCreate sets the app up again.
        SharedPrefsCache.cache.clear()
        ConsentGate.consentGiven.set(false)
        (app as LumaQApp).onCreate()
        // Runs before any share, so FileProvider resolves its roots against this test's files dir
        // instead of ones cached from an earlier test.
        forgetFileProviderRoots()
        consentAtStartup()
        val log = File(app.filesDir, "ellalin/logs/log_file.txt")
        // The logger writes asynchronously, so this polls the file until the consent line shows
        // up.
        waitUntil("the consent logged") { log.isFile && log.readText().contains("startup personal info guide accepted") }
        val a = start(LumaQMagicActivity::class.java)
        // Drops the intents that the startup flow started, so the next pop after the click is the
        // share chooser.
        while (next(a) != null) Unit // what the startup opened
        click(str(R.string.settings_share_logs))
        waitUntil("the share sheet") { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = next(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share Intent in EXTRA_INTENT, and that inner Intent carries
        // the zip's content Uri as EXTRA_STREAM.
        @Suppress("DEPRECATION") val stream = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Steps through the zip entries until it reaches one whose name ends in log_file.txt, and
        // then reads only that entry. If no such entry exists, first throws.
        val shared = ZipInputStream(app.contentResolver.openInputStream(stream)).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name.endsWith("log_file.txt") }.let { zip.readBytes().decodeToString() }
        }
        assertTrue(shared.contains("startup personal info guide accepted"))
        // Cleared again so that the next test does not resolve against this test's directories.
        forgetFileProviderRoots()
    }

    /** FileProvider keeps each authority's roots for the process; every test has other files dirs. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Gives the startup privacy consent the way a user would: it launches the startup activity,
     * waits for the agree button, clicks it and waits for ConsentGate to flip. If consent is
     * already set, it does nothing.
     */
    private fun consentAtStartup() {
        if (ConsentGate.consentGiven.get()) return
        // Uses the launcher's MAIN action and category, the same way the app is opened from the
        // home screen.
        val startup = start(LumaQStartupActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LumaQStartupActivity::class.java))
        waitUntil("consent dialog") { views(startup.window.decorView).any { it is TextView && it.text.toString() == str(R.string.startup_personal_info_guide_agree) } }
        // Searches only the startup window's views, where the agree button is a plain TextView
        // with a click listener.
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
        waitUntil("the scanner's camera view") { views(scanner.window.decorView).any { it is QrCameraView } }
        val camera = views(scanner.window.decorView).first { it is QrCameraView } as QrCameraView
        // With no camera, the decode step is skipped, and the text is pushed straight into the
        // view's QR callback.
        camera.onQrCode("{\"schema\":\"lumaq-relight-debug-qr@3\"}") // what the view hands on for a decoded frame
        // The scanner must finish with RESULT_OK and return the decoded text unchanged under
        // relight_debug_qr_text.
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("{\"schema\":\"lumaq-relight-debug-qr@3\"}", shadowOf(scanner).resultIntent.getStringExtra("relight_debug_qr_text"))
    }
}
