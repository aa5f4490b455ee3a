/*
 * Exercises the account screens against a local BackendServer on port 8080, reached through the
 * local_api_host preference. Setup starts the server, clears the AccountAuthService instance, adds
 * an in-memory AndroidKeyStore provider to the JVM, and lets HttpURLConnection send PATCH. Compose
 * screens are read and driven through their unmerged semantics trees, limited to windows this test
 * opened. Results are checked on screen, in toasts, in started intents and in what the server
 * stored. Compose's UI dispatcher is revived before each test so recomposition keeps running.
 */
package ai.ellalin.lumaq.ui.settings

import ai.ellalin.lumaq.LumaQApp
import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraAuthResponses
import ai.ellalin.network.camera.CameraLoginRequest
import ai.ellalin.network.camera.CameraSmsCodeRequest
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
import app.prefs.SharedPrefsCache
import app.relight.debug.AccountAuthService
import app.relight.debug.CameraApiClients
import app.relight.debug.CaptchaProvider
import app.relight.debug.AliyunCaptchaBridge
import backend.BackendServer
import com.google.common.util.concurrent.q_2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowToast
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** Sign-in, nickname, feedback and the protocol-policy tool, with the app pointed at the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    @Before
    fun startBackend() {
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
        server = BackendServer.start(8080)
        // Each test begins with no AccountAuthService instance, and the tests that need one call
        // init.
        AccountAuthService.instance = null
        installKeyStore()
        allowPatch()
    }

    /**
     * Robolectric has no AndroidKeyStore, where the app keeps its session key: an in-memory one takes its place
     * (KeyStore and AES KeyGenerator under that name), so sign-in can store its session.
     */
    private fun installKeyStore() {
        // Providers are JVM-wide, so the first test's provider, and the keys it holds, stay for
        // the rest of the run. Later calls return here.
        if (Security.getProvider("AndroidKeyStore") != null) return
        // Keys by alias, shared by the KeyStore and the key generator below, so a generated key
        // can be read back from the store.
        val keys = HashMap<String, Key>()
        val provider = object : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
            init {
                putService(object : Service(this, "KeyStore", "AndroidKeyStore", "memory", null, null) {
                    override fun newInstance(constructorParameter: Any?) = object : KeyStoreSpi() {
                        // The password is ignored, and whatever key is stored under the alias is
                        // returned.
                        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
                        override fun engineGetCertificateChain(alias: String?) = null
                        override fun engineGetCertificate(alias: String?) = null
                        override fun engineGetCreationDate(alias: String?) = null
                        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
                        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
                        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
                        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
                        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
                        override fun engineContainsAlias(alias: String) = alias in keys
                        override fun engineSize() = keys.size
                        override fun engineIsKeyEntry(alias: String) = alias in keys
                        override fun engineIsCertificateEntry(alias: String?) = false
                        override fun engineGetCertificateAlias(cert: Certificate?) = null
                        // Load and store do nothing, because the keys live only in the map.
                        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
                        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
                    }
                })
                // Registered as AES under this provider, so a key generator asked for AES from
                // AndroidKeyStore is served here.
                putService(object : Service(this, "KeyGenerator", "AES", "memory", null, null) {
                    override fun newInstance(constructorParameter: Any?) = object : KeyGeneratorSpi() {
                        private var alias = ""
                        private var bits = 256
                        override fun engineInit(random: SecureRandom?) {}
                        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
                            // The spec must be a KeyGenParameterSpec, or the cast throws. Its
                            // alias is where the key will be stored, and a size that isn't
                            // positive falls back to 256 bits.
                            alias = (params as KeyGenParameterSpec).keystoreAlias; bits = params.keySize.takeIf { it > 0 } ?: 256
                        }
                        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
                        // bits / 8 random bytes make up the key: 256 bits gives a 32-byte AES key.
                        // The key is also put in the map under the alias from init.
                        override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
                    }
                })
            }
        }
        // Added at the end of the provider list, and lookups that name AndroidKeyStore reach it by
        // that name.
        Security.addProvider(provider)
    }

    /** The JVM's HttpURLConnection, which Robolectric leaves in place of Android's, refuses PATCH; Android's sends it. */
    private fun allowPatch() {
        // The static methods array is reached through sun.misc.Unsafe's static field base and
        // offset, then edited in place. Every later connection in this JVM sees the change.
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val base = unsafeClass.getMethod("staticFieldBase", Field::class.java).invoke(unsafe, field)
        val offset = unsafeClass.getMethod("staticFieldOffset", Field::class.java).invoke(unsafe, field) as Long
        @Suppress("UNCHECKED_CAST")
        val methods = unsafeClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, base, offset) as Array<String>
        // PATCH takes TRACE's slot, so the array keeps its length. The check makes calls in later
        // tests change nothing.
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    @After
    fun stopBackend() {
        // Queued main-thread work runs while the server is still up.
        idle()
        BackendServer.stop()
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "")
        CameraApiClients.saveSession("", "", "", null, false, null)
        AccountAuthService.instance = null
    }

    /**
     * setup() runs the activity through resume, and the idle lets its first composition and any
     * posted work run before the test looks at it.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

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
    /**
     * JUnit builds a new test instance for each test, so before, filled at that point, holds the
     * windows left from earlier tests. roots() keeps only the windows opened after it, dialogs
     * included.
     */
    private fun allRoots(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
    private fun roots(): List<View> = allRoots().filter { it !in before }

    /**
     * Walks each Compose root's unmerged semantics tree and recurses into child views. Unmerged, a
     * label can sit on a child of the clickable node, which is why click climbs to an ancestor.
     */
    private fun nodes(view: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) out += nodes(view.getChildAt(i))
        return out
    }

    /**
     * Returns the view and all its descendants, parent first.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(): List<String> = roots().flatMap { r -> nodes(r).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } } }

    private fun click(text: String) {
        // first throws if no node shows the text. From the match, the loop climbs parents to the
        // nearest node with a click action, and the !! fails if none has one.
        var n: SemanticsNode? = roots().flatMap(::nodes).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th editable compose field on screen (or in [within]). */
    private fun type(index: Int, value: String, within: List<View> = roots()) {
        // The index counts only nodes that accept SetText, in root and tree order. In the feedback
        // tests, 0 is the problem field and 1 the contact field.
        within.flatMap(::nodes).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /**
     * Prefers the text given to the latest toast. A toast built from a custom view has none, so
     * its TextView's text is read instead.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast() ?: (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    private fun waitUntil(what: String, cond: () -> Boolean) {
        // Up to 400 rounds, each a frame of idling plus 25 ms of sleep, about ten seconds of
        // sleep. The failure lists what was on screen and the latest toast.
        repeat(400) { idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what; on screen: ${texts()}, toast: ${toast()}")
    }

    /**
     * Asks the server for an SMS code through the app's own client and returns the request id that
     * the login requests below carry. The !! fails if the reply has no id.
     */
    private fun smsRequestId(mobile: String): String = CameraApiClients.getClient(app)
        .executeEnvelope(CameraApiEndpoints.smsCode(CameraSmsCodeRequest(mobile, "+86", "login", "en")), CameraAuthResponses.SmsCode::class.java).requestId!!

    @Test
    fun loginScreenAsksForTheAgreementBeforeSmsLogin() {
        val a = start(LumaQLoginActivity::class.java)
        // Phone login opens the agreement dialog first and starts nothing until the agreement is
        // accepted.
        click(str(R.string.login_phone_login))
        assertTrue(texts().contains(str(R.string.login_sms_agreement_title)))
        assertEquals(null, shadowOf(a).nextStartedActivity)
        click(str(R.string.login_sms_agreement_accept))
        assertEquals(LumaQSmsLoginActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        assertFalse(texts().contains(str(R.string.login_sms_agreement_title)))
    }

    @Test
    fun smsLoginShowsOneCaptchaThenSignsInWithTheCode() {
        val a = start(LumaQSmsLoginActivity::class.java)
        // The captcha settings load in the background. The Get code taps wait until
        // CaptchaProvider.ALIYUN is chosen and nothing is being sent.
        waitUntil("captcha settings") { a.captchaTypeState.value == CaptchaProvider.ALIYUN && !a.sendingState.value }
        type(0, "12345")
        click(str(R.string.login_sms_get_code))
        assertEquals(str(R.string.login_sms_invalid_phone), toast())
        // Spaces are allowed in the input, and the server later records the number without them.
        type(0, "138 0013 8000")
        click(str(R.string.login_sms_get_code))
        // A valid number still needs the agreement, which this screen asks for at Get code.
        assertTrue(texts().contains(str(R.string.login_sms_agreement_title)))
        click(str(R.string.login_sms_agreement_accept))
        assertTrue(a.protocolAcceptedState.value)
        // One captcha is shown; the web captcha can't load its script here, so its page's bridge reports it passed.
        val captcha = roots().flatMap(::views).filterIsInstance<WebView>().single()
        val bridge = shadowOf(captcha).getJavascriptInterface("androidAliyunCaptcha") as AliyunCaptchaBridge
        bridge.postMessage("{\"type\":\"success\",\"payload\":\"verified-param\"}")
        // The code is requested off the main thread, so the test waits for the next page to be
        // started. peek leaves that intent on the queue for the checks below.
        waitUntil("code page") { shadowOf(a).peekNextStartedActivity() != null }
        // The captcha view is gone once the code has been requested.
        assertTrue(roots().flatMap(::views).none { it is WebView })
        val otp = shadowOf(a).nextStartedActivity
        assertEquals(LumaQOtpLoginActivity::class.java.name, otp.component?.className)
        // The request id handed to the code page finds the stored SMS request. That request holds
        // the number without spaces and the app's locale tag.
        assertEquals("13800138000", server.store().smsRequests[otp.getStringExtra("extra_request_id")]!!.get("mobile").asString)
        assertEquals(CameraApiClients.localeTag(), server.store().smsRequests[otp.getStringExtra("extra_request_id")]!!.get("locale").asString)
        // The page sits in the blur target that its dialogs blur.
        assertNotNull(a.findViewById<View>(R.id.target))

        // The code page: the code sent signs in.
        val o = start(LumaQOtpLoginActivity::class.java, otp)
        // Only the code page's own window is searched, so no field left in the SMS page's windows
        // is typed into.
        val page = listOf(o.window.decorView)
        // The number is shown masked, with its middle four digits replaced by stars.
        assertTrue(texts().toString(), texts().any { it.contains("138****8000") })
        // Typing the four digits is enough to start sign-in, and nothing is tapped.
        type(0, "4321", page)
        waitUntil("sign-in") { CameraApiClients.isLoggedIn() && o.isFinishing }
        assertEquals(LumaQSettingsActivity::class.java.name, shadowOf(o).nextStartedActivity?.component?.className)
        assertEquals(str(R.string.login_success), toast())
        // single fails unless exactly one session was created on the server.
        val session = server.store().sessions.values.single()
        assertEquals(CameraApiClients.userId, session.get("accountUid").asString)
        assertEquals("13800138000", CameraApiClients.phoneNumber)
        // The login carries the app's device id, the one its other requests send.
        assertEquals(CameraApiClients.deviceId(), session.get("deviceId").asString)
    }

    @Test
    fun signedInNicknameEditSavesOnTheServer() {
        AccountAuthService.init(app)
        val service = AccountAuthService.getInstance()
        val login = CameraLoginRequest("13800138000", "+86", CameraApiClients.deviceId(), "sms_code", "1234", smsRequestId("13800138000"), false, "en")
        q_2(2, "13800138000", service, login).call()
        val e = start(LumaQNicknameEditActivity::class.java, Intent(app, LumaQNicknameEditActivity::class.java).putExtra("extra_nickname", CameraApiClients.nickname))
        // The surrounding spaces are trimmed before saving, as the three checks below show.
        views(e.window.decorView).filterIsInstance<EditText>().single().setText(" Mia ")
        var v: View? = views(e.window.decorView).first { it is TextView && it.text.toString() == str(R.string.nickname_done) }
        // The Done label may not take clicks itself, so the loop climbs to the nearest parent that
        // does.
        while (!v!!.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        waitUntil("saved nickname") { e.isFinishing }
        assertEquals("Mia", shadowOf(e).resultIntent.getStringExtra("extra_nickname"))
        assertEquals("Mia", CameraApiClients.nickname)
        assertEquals("Mia", server.store().accounts.values.single().get("nickname").asString)
    }

    @Test
    fun signInSurvivesARestartUntilTheServerForgetsTheSession() {
        AccountAuthService.init(app)
        val login = CameraLoginRequest("13800138000", "+86", CameraApiClients.deviceId(), "sms_code", "1234", smsRequestId("13800138000"), false, "en")
        q_2(2, "13800138000", AccountAuthService.getInstance(), login).call()
        // A new process: nothing in memory, only what was stored.
        CameraApiClients.saveSession("", "", "", null, false, null)
        AccountAuthService.instance = null
        (app as LumaQApp).onCreate()
        // Each call starts a new settings screen and looks for a shown TextView with exactly that
        // text.
        fun settingsShows(name: String) = start(LumaQSettingsActivity::class.java).let { s -> views(s.window.decorView).any { it is TextView && it.isShown && it.text.toString() == name } }
        // The server's stored nickname on screen shows that the restored session is signed in.
        assertTrue(settingsShows(server.store().accounts.values.single().get("nickname").asString))
        // After consent the stored session is checked; one the server no longer knows is dropped.
        server.store().sessions.clear()
        LumaQApp.diagnosticsStarted.set(false)
        LumaQApp.initializeDiagnosticsAfterConsent(app)
        // The session is checked in the background, so the test waits until the client reports it
        // is signed out.
        waitUntil("session dropped") { !CameraApiClients.isLoggedIn() }
        // Once signed out, settings falls back to the guest nickname.
        assertTrue(settingsShows(str(R.string.guest_settings_default_nickname)))
    }

    @Test
    fun feedbackIsSentToTheServer() {
        val a = start(LumaQFeedbackActivity::class.java)
        type(0, "  The shutter sticks  ")
        type(1, "mia@example.com")
        click(str(R.string.common_submit))
        waitUntil("feedback sent") { a.isFinishing }
        assertEquals(str(R.string.settings_feedback_submitted), toast())
        val sent = server.store().feedback.single()
        // The spaces around the problem text were trimmed before sending, as the server's copy
        // shows.
        assertEquals("The shutter sticks", sent.get("description").asString)
        assertEquals("mia@example.com", sent.get("contactInfo").asString)
    }

    @Test
    fun feedbackStaysOnScreenWhenTheServerCannotBeReached() {
        val a = start(LumaQFeedbackActivity::class.java)
        // The server is stopped after the screen is up, so only the submit fails.
        BackendServer.stop()
        type(0, "The shutter sticks")
        type(1, "mia@example.com")
        click(str(R.string.common_submit))
        waitUntil("refusal") { toast() != null }
        // Any toast counts as the refusal, and the screen must still be open with its submit
        // button.
        assertFalse(a.isFinishing)
        assertTrue(texts().contains(str(R.string.common_submit)))
    }

    @Test
    fun feedbackProblemStopsAtItsLimit() {
        start(LumaQFeedbackActivity::class.java)
        type(0, "x".repeat(140))
        type(0, "x".repeat(141))
        // 140 characters are taken as typed. Setting 141 leaves the counter at 140/140, so the
        // extra character is not taken.
        assertTrue(texts().toString(), texts().contains("140/140"))
    }

    /** A turned screen keeps the digits typed so far on the code page. */
    @Test
    fun otpCodeSurvivesARecreatedPage() {
        val otp = Robolectric.buildActivity(LumaQOtpLoginActivity::class.java, Intent(app, LumaQOtpLoginActivity::class.java)
            .putExtra("extra_phone_number", "13800138000").putExtra("extra_request_id", "r1")).setup()
        idle()
        type(0, "43", listOf(otp.get().window.decorView))
        // Two digits are typed on the code page before it is recreated.
        otp.recreate()
        idle()
        val shown = nodes(otp.get().window.decorView).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        // Each digit shows as its own text, so both 4 and 3 must still be on screen.
        assertTrue(shown.toString(), shown.containsAll(listOf("4", "3")))
    }

    @Test
    fun protocolPolicyDebugFetchesThePolicyTree() {
        start(LumaQProtocolPolicyDebugActivity::class.java)
        // The tool first shows its ready text, and the tree is fetched only when requested.
        assertTrue(texts().contains(str(R.string.settings_protocol_policy_debug_ready)))
        click(str(R.string.settings_protocol_policy_debug_request_button))
        waitUntil("policy tree") { texts().contains(str(R.string.settings_protocol_policy_debug_success)) }
        // A shown text holds the reply's user_agreement and nodes keys in quotes, as JSON would.
        assertTrue(texts().any { it.contains("\"user_agreement\"") && it.contains("\"nodes\"") })
    }
}
