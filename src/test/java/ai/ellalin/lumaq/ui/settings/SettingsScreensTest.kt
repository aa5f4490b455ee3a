/*
 * Drives the settings screens and the legal, operation-slot, cache and A/B debug pages reached
 * from them, through the ComposeScreens helpers that check visible texts and started intents. The
 * nickname test runs the editor as its own activity and then feeds the editor's result back to the
 * guest screen with receiveResult. The operation-slot test points the app at a local BackendServer
 * on port 8080 through the local_api_host pref, seeds that server's store and resets
 * PositionRepository, then undoes the server and the pref in finally. The pure cache-size
 * formatting checks sit next to the screen tests.
 */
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
import app.prefs.SharedPrefsCache
import app.selrodex.PositionRepository
import backend.BackendServer
import com.google.gson.JsonObject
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
class SettingsScreensTest : ComposeScreens() {
    @Test
    fun settingsScreenOpensItsEntries() {
        val a = start(LumaQSettingsActivity::class.java)
        // When signed out, the profile row shows the default guest nickname.
        assertTrue(texts().containsAll(listOf(str(R.string.settings_title), str(R.string.guest_settings_default_nickname))))
        val entries = mapOf(
            R.string.settings_about_page_title to LumaQAboutActivity::class.java,
            R.string.settings_feedback to LumaQFeedbackActivity::class.java,
            R.string.settings_clear_cache_backup to LumaQClearCacheBackupActivity::class.java,
        )
        // Clicks the rows in map order, and checks each launch right after its own click, because
        // next(a) pops started intents in order.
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
        // The editor receives the current nickname under extra_nickname.
        assertEquals(str(R.string.guest_settings_default_nickname), editIntent.getStringExtra("extra_nickname"))

        // The editor: rejected names stay, a good one goes back trimmed.
        val e = start(LumaQNicknameEditActivity::class.java, editIntent)
        val input = views(e.window.decorView).filterIsInstance<EditText>().single()
        input.setText("  Official Mia ")
        click(str(R.string.nickname_done))
        // The padded name is refused with the sensitive-name toast, and the editor stays open.
        assertEquals(str(R.string.nickname_sensitive_error), toast())
        assertFalse(e.isFinishing)
        input.setText("x".repeat(40))
        // The field caps input at 32 characters, so 40 characters become 32.
        assertEquals(32, input.text.length)
        input.setText("  Mia ")
        click(str(R.string.nickname_done))
        assertTrue(e.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        // A name accepted with surrounding spaces comes back trimmed under the same extra key.
        assertEquals("Mia", shadowOf(e).resultIntent.getStringExtra("extra_nickname"))

        // Passes the editor's result Intent to the guest screen as the reply to its own request.
        // The screen then has to show the trimmed name.
        shadowOf(a).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(e).resultIntent)
        idle()
        assertTrue(texts().toString(), texts().contains("Mia"))
    }

    @Test
    fun aboutListsThePoliciesAndOpensThemInTheLegalPage() {
        val a = start(LumaQAboutActivity::class.java)
        // The version line combines the version name with the code in parentheses.
        assertTrue(texts().toString(), texts().containsAll(listOf("Version: 1.5.9(83)", str(R.string.settings_about_user_agreement), str(R.string.settings_about_privacy_policy))))
        click(str(R.string.settings_about_privacy_policy))
        val page = next(a)!!
        assertEquals(LumaQLegalDocumentWebActivity::class.java.name, page.component?.className)
        assertEquals(str(R.string.settings_about_privacy_policy), page.getStringExtra("extra_title"))

        val legal = start(LumaQLegalDocumentWebActivity::class.java, page)
        // For a valid link, the WebView loads exactly the extra_url it was given.
        assertEquals(page.getStringExtra("extra_url"), views(legal.window.decorView).filterIsInstance<WebView>().single().url)
        assertFalse(texts().contains(str(R.string.settings_about_invalid_link)))
        // An http link is refused: no WebView is built, the invalid-link text is shown, and retry
        // finishes the page.
        val bad = start(LumaQLegalDocumentWebActivity::class.java, Intent(page).putExtra("extra_url", "http://docs.example/x.html"))
        assertTrue(views(bad.window.decorView).none { it is WebView })
        assertTrue(texts().contains(str(R.string.settings_about_invalid_link)))
        click(str(R.string.settings_about_retry))
        assertTrue(bad.isFinishing)
    }

    @Test
    fun settingsShowsThePublishedOperationSlotAndOpensItsPage() {
        // Sends the app's API calls to the local server; the finally block clears the pref again.
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
        val server = BackendServer.start(8080)
        try {
            server.store().operationPosition = JsonObject().apply {
                addProperty("configId", "spring-2024"); addProperty("title", "Spring prints")
                addProperty("effectiveTime", "2024-03-01 00:00:00"); addProperty("jumpLink", "https://events.example/spring")
            }
            // Drops the shared repository, so the slot comes from this test's server data.
            PositionRepository.instance = null // as in a new process: no fetch left in flight by an earlier test
            val a = start(LumaQSettingsActivity::class.java)
            // The slot arrives through a network fetch, so this polls until its title is on
            // screen.
            waitUntil("slot row") { texts().contains("Spring prints") }
            click("Spring prints")
            val page = next(a)!!
            assertEquals(LumaQSelroDexWebActivity::class.java.name, page.component?.className)
            val web = start(LumaQSelroDexWebActivity::class.java, page)
            // The slot's jumpLink becomes the WebView's URL on the SelroDex page.
            assertEquals("https://events.example/spring", views(web.window.decorView).filterIsInstance<WebView>().single().url)
        } finally {
            BackendServer.stop()
            SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "")
        }
    }

    /** Five taps on the logo within five seconds, once the list is shown, open the Magic debug menu. */
    @Test
    fun aboutHiddenSectionTapsOpenTheMagicMenu() {
        val a = start(LumaQAboutActivity::class.java)
        // Polls the activity's suppressed flag before tapping, because the taps only count once
        // that state is reached.
        waitUntil("list loaded") { a.suppressed }
        // The logo: the clickable just above the app's name.
        val all = roots().flatMap(::nodes)
        val name = all.first { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(str(R.string.brand_name_accessibility)) }
        // From the clickables whose bottom edge is at or above the top of the brand name, takes
        // the one with the largest bottom (the nearest one above the name) and taps its center.
        val logo = all.filter { it.config.contains(SemanticsActions.OnClick) && it.boundsInWindow.bottom <= name.boundsInWindow.top }.maxBy { it.boundsInWindow.bottom }.boundsInWindow.center
        // Four taps start nothing; only the fifth opens the Magic menu.
        repeat(4) { tap(a, logo.x, logo.y) }
        assertNull(next(a))
        tap(a, logo.x, logo.y)
        assertEquals(LumaQMagicActivity::class.java.name, next(a)?.component?.className)
    }

    /**
     * The sizes come from the photo store, which can't open in this tree (PolaroidRecordStore's hidden strings, see
     * the notes): the screen still shows both sections, and nothing can be cleared while the sizes are unknown.
     */
    @Test
    fun clearCacheShowsBothSectionsAndClearsNothingUnmeasured() {
        // A 3 MiB temporary file that must still exist at the end.
        File(app.cacheDir, "big.tmp").writeBytes(ByteArray(3 * 1024 * 1024))
        start(LumaQClearCacheBackupActivity::class.java)
        waitUntil("sections") { texts().containsAll(listOf(str(R.string.settings_clear_cache_backup), str(R.string.settings_cache_app_album), str(R.string.settings_cache_temporary_file))) }
        val clears = roots().flatMap(::nodes).filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == str(R.string.settings_cache_clear) } }
        // One clear button for each of the two sections.
        assertEquals(2, clears.size)
        // Climbs from each button text to its clickable ancestor, the node that carries the
        // Disabled flag.
        clears.forEach { var n: SemanticsNode? = it; while (n!!.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            assertTrue(n.config.contains(SemanticsProperties.Disabled)) }
        assertTrue(File(app.cacheDir, "big.tmp").exists())
    }

    @Test
    fun cacheSizesAreFormatted() {
        // Sizes are shown in MiB to one decimal place. 52427/1048576 ≈ 0.04999 gives "0 MB", while
        // 60000 gives about 0.057, shown as "0.1 MB", and a trailing ".0" is dropped.
        assertEquals("0 MB", formatCacheSize(52427, "MB", "GB"))
        assertEquals("0.1 MB", formatCacheSize(60000, "MB", "GB"))
        assertEquals("1.5 MB", formatCacheSize(1572864, "MB", "GB"))
        // One byte under 1024³ still counts as MB and rounds up to "1024 MB". From exactly
        // 1073741824 bytes the unit is GB.
        assertEquals("1024 MB", formatCacheSize(1073741823, "MB", "GB"))
        assertEquals("1 GB", formatCacheSize(1073741824, "MB", "GB"))
    }

    @Test
    fun abTestDebugShowsTheInstallIdAndExperiments() {
        start(LumaQABTestDebugActivity::class.java)
        // The install id shown is the one the A/B runtime's identity provider reports.
        assertTrue(texts().containsAll(listOf(str(R.string.ab_test_debug_title), str(R.string.ab_test_debug_install_id),
            ABTestOverrides.runtime!!.identityProvider.getInstallId())))
    }

}
