/*
 * Sends the app's camera API client to a local BackendServer on port 8080, chosen by the
 * local_api_host pref that is set before each test and cleared after it. Before each test,
 * allowPatch also makes the JVM's HttpURLConnection accept PATCH. The tests check decoded
 * envelopes against the server's store, the filter catalog refresh that RelightTaskRunner
 * performs, and how a bad request, a refused token, a restarted server and a stopped server reach
 * the caller as CameraApiException types.
 */
package ai.ellalin.network.camera

import ai.ellalin.lumaq.diagnostics.RelightTaskRunner
import app.camera6.CameraModeCatalog
import app.prefs.SharedPrefsCache
import app.relight.debug.CameraApiClients
import backend.BackendServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Field
import java.net.HttpURLConnection

/** Sign-in, nickname, feedback and settings calls through the app's own client against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendExchangeTest {
    /**
     * Kept so the tests can inspect what the server stored.
     */
    private lateinit var server: BackendServer

    @Before
    fun start() {
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
        server = BackendServer.start(8080)
        // Must run before any request that uses PATCH.
        allowPatch()
    }

    /** The JVM's HttpURLConnection, which Robolectric leaves in place of Android's, refuses PATCH; Android's sends it. */
    private fun allowPatch() {
        // Reads HttpURLConnection's private static methods array through sun.misc.Unsafe's static
        // field base and offset instead of plain field reflection.
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val base = unsafeClass.getMethod("staticFieldBase", Field::class.java).invoke(unsafe, field)
        val offset = unsafeClass.getMethod("staticFieldOffset", Field::class.java).invoke(unsafe, field) as Long
        @Suppress("UNCHECKED_CAST")
        val methods = unsafeClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, base, offset) as Array<String>
        // Swaps PATCH into TRACE's slot of that JVM-wide array, so TRACE is no longer accepted.
        // Once PATCH is present, later calls do nothing.
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    @After
    fun stop() {
        BackendServer.stop()
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "")
    }

    @Test
    fun signInNicknameFeedbackAndSettingsExchanges() {
        val app = RuntimeEnvironment.getApplication()
        val client = CameraApiClients.getClient(app)
        val about = client.executeEnvelope(CameraApiEndpoints.aboutLumaQPolicies(CameraApiClients.getEndpointParam(app)), CameraLegalPoliciesResponse::class.java)
        // Only these two policies are visible, in this order.
        assertEquals(listOf("user_agreement", "privacy_policy"), about.visibleAboutPolicies().map { it.id })

        val sms = client.executeEnvelope(CameraApiEndpoints.smsCode(CameraSmsCodeRequest("138 0013 8000", "+86", "login", "en")), CameraAuthResponses.SmsCode::class.java)
        // The reply masks the mobile number, keeping the first three and last four digits.
        assertEquals("138****8000", sms.mobile)
        // Login passes the requestId from the SMS reply together with the code, and returns the
        // token used below.
        val login = client.executeEnvelope(CameraApiEndpoints.login(CameraLoginRequest("13800138000", "+86", CameraApiClients.deviceId(), "sms_code", "1234", sms.requestId, false, "en")), CameraAuthResponses.Login::class.java)
        val token = login.accessToken!!
        assertTrue(token.isNotEmpty())

        val profile = client.executeEnvelope(CameraApiEndpoints.withBearerToken(CameraApiEndpoints.profileNickname("Mia"), token), CameraAuthResponses.Profile::class.java)
        assertEquals("Mia", profile.nickname)
        // The server stored the nickname on the account identified by the login's accountUid.
        assertEquals("Mia", server.store().accounts[login.accountUid]!!.get("nickname").asString)

        val png = CameraFeedbackSubmissionRequest.ImageAttachment(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 0, 13), "s.png", "image/png")
        // One image attachment gets one URL back.
        val sent = client.executeEnvelope(CameraApiEndpoints.feedback(CameraFeedbackSubmissionRequest("mia@x.io", "Shutter is slow", login.accountUid, CameraApiClients.deviceId(), "android", "1.5.9", "83", "en", listOf(png))), CameraFeedbackSubmissionResponse::class.java)
        assertEquals(1, sent.imageUrls!!.size)
        assertEquals("Shutter is slow", server.store().feedback.single().get("description").asString)
        // The server keeps each image under "<feedbackId>/<index>", so the first image is "/0".
        assertEquals(listOf<Byte>(0x89.toByte(), 'P'.code.toByte(), 0, 13), server.store().feedbackImages["${sent.feedbackId}/0"]!!.data.toList())
    }

    @Test
    fun aServedFilterWithoutAnEnglishNameKeepsItsModesAlbumFilenamePrefix() {
        // The added filter has only a non-English name.
        server.store().filters.add(JsonObject().apply { addProperty("filterId", "cm_002"); addProperty("filterName", "富士山下"); addProperty("filterIsEnabled", true) })
        // The catalog is global, so it is saved here and restored in finally for later tests.
        val active = CameraModeCatalog.activeFilters
        val index = CameraModeCatalog.filterIndex
        try {
            // The catalog refresh the app runs after consent.
            RelightTaskRunner(RuntimeEnvironment.getApplication(), 8).run()
            // The served filter comes ahead of cm_001 in the active list.
            assertEquals(listOf("cm_002", "cm_001"), CameraModeCatalog.activeFilters.map { it.id })
            // With no English name served, the filter keeps its mode's album filename prefix.
            assertEquals("Beyond Fuji", CameraModeCatalog.findFilter("cm_002").albumFilenamePrefix)
        } finally {
            CameraModeCatalog.activeFilters = active
            CameraModeCatalog.filterIndex = index
        }
    }

    @Test
    fun malformedRequestsAndServerRefusalsReachTheCallerAsApiErrors() {
        val client = CameraApiClients.getClient(RuntimeEnvironment.getApplication())
        val bad = assertThrows(CameraApiException::class.java) {
            // A five-digit mobile number is rejected with HTTP 400 and the business code
            // INVALID_PARAMETER.
            client.executeEnvelope(CameraApiEndpoints.smsCode(CameraSmsCodeRequest("12345", "+86", "login", "en")), CameraAuthResponses.SmsCode::class.java)
        }
        assertEquals(CameraApiErrorType.HTTP_ERROR, bad.type)
        assertEquals(400, bad.httpStatusCode)
        assertEquals("INVALID_PARAMETER", bad.businessCode)
        val signedOut = assertThrows(CameraApiException::class.java) {
            // An unknown bearer token maps to UNAUTHORIZED.
            client.executeEmptyEnvelope(CameraApiEndpoints.withBearerToken(CameraApiEndpoints.tokenCheck(), "expired"))
        }
        assertEquals(CameraApiErrorType.UNAUTHORIZED, signedOut.type)
        // A restarted server no longer knows the cached client credential: the client fetches a new one and retries once.
        BackendServer.start(8080)
        client.executeEnvelope(CameraApiEndpoints.aboutLumaQPolicies(CameraApiClients.getEndpointParam(RuntimeEnvironment.getApplication())), CameraLegalPoliciesResponse::class.java)
        BackendServer.stop()
        // With the server stopped, the connection failure maps to NO_NETWORK.
        assertEquals(CameraApiErrorType.NO_NETWORK, assertThrows(CameraApiException::class.java) {
            client.executeEnvelopeDataJson(CameraApiEndpoints.appVersionCheck(CameraApiClients.getEndpointParam(RuntimeEnvironment.getApplication())))
        }.type)
    }
}
