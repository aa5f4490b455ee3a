/*
 * Checks the rules between the camera API and the network without a server. CameraApiErrorMapper
 * turns HTTP statuses, body codes and throwables into one CameraApiErrorType. CameraHttpTransport
 * encodes, sorts and joins URLs and caps response bodies. CameraApiConfiguration reads its JSON,
 * and version-check answers, feedback uploads and login requests are checked as they are parsed or
 * built. Static helpers are called directly under Robolectric with a plain Application, and
 * rejections are asserted by exception type and, where one is set, by message.
 */
package ai.ellalin.network.camera

import android.app.Application
import com.google.gson.JsonSyntaxException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    /**
     * Only path and query vary; the other constructor arguments stay fixed, so URL assertions
     * depend on those two alone.
     */
    private fun req(path: String, query: Map<String, String> = emptyMap()) =
        CameraApiRequest("GET", path, query, emptyMap(), null, 1000, false, true)

    @Test
    fun httpStatusesAndThrowablesMapToOneErrorType() {
        fun http(status: Int, body: String?) = CameraApiErrorMapper.fromHttp(status, body)
        // 401 wins over a conflict code in the body; 409 without a body gets the generic message.
        assertEquals(CameraApiErrorType.UNAUTHORIZED, http(401, """{"code":"AUTH_LOGIN_CONFLICT"}""").type)
        http(409, "").let { assertEquals(CameraApiErrorType.LOGIN_CONFLICT, it.type); assertEquals("HTTP error: 409", it.message) }
        // A JSON error body supplies both the business code and the message shown to the user,
        // while a 400 status keeps the type HTTP_ERROR.
        http(400, """{"code":"INVALID_PARAMETER","message":"Nickname is too long"}""").let {
            assertEquals(CameraApiErrorType.HTTP_ERROR, it.type); assertEquals(400, it.httpStatusCode)
            assertEquals("INVALID_PARAMETER", it.businessCode); assertEquals("Nickname is too long", it.message)
        }
        // A body that is not JSON still maps by status and leaves businessCode null.
        http(500, "<html>").let { assertEquals(CameraApiErrorType.HTTP_ERROR, it.type); assertNull(it.businessCode) }
        // A 200 response is still unauthorized when its body code says so.
        assertEquals(CameraApiErrorType.UNAUTHORIZED, http(200, """{"code":"AUTH_UNAUTHORIZED"}""").type)
        // business builds an error from a code alone: the conflict code gets LOGIN_CONFLICT with
        // status 200, and any other code, even with an empty message, is BUSINESS_ERROR.
        CameraApiErrorMapper.business("AUTH_LOGIN_CONFLICT", "elsewhere").let {
            assertEquals(CameraApiErrorType.LOGIN_CONFLICT, it.type); assertEquals(200, it.httpStatusCode)
        }
        assertEquals(CameraApiErrorType.BUSINESS_ERROR, CameraApiErrorMapper.business("QUOTA", "").type)

        // SocketTimeoutException is a subclass of InterruptedIOException, so the mapper has to
        // single it out as TIMEOUT while its parent maps to CANCELLED.
        val cases = mapOf(
            SocketTimeoutException() to CameraApiErrorType.TIMEOUT,
            InterruptedIOException() to CameraApiErrorType.CANCELLED,
            CancellationException() to CameraApiErrorType.CANCELLED,
            ConnectException() to CameraApiErrorType.NO_NETWORK,
            UnknownHostException() to CameraApiErrorType.DNS_FAILURE,
            SSLException("x") to CameraApiErrorType.TLS_FAILURE,
            JsonSyntaxException("x") to CameraApiErrorType.PARSE_ERROR,
            IllegalStateException() to CameraApiErrorType.UNKNOWN,
        )
        // Every error mapped from a throwable carries status -1 and keeps the original throwable
        // as its cause.
        cases.forEach { (t, type) ->
            CameraApiErrorMapper.fromThrowable(t).let { assertEquals(t.toString(), type, it.type); assertEquals(-1, it.httpStatusCode); assertSame(t, it.cause) }
        }
        // A throwable that is already a CameraApiException is returned as the same instance, not
        // wrapped.
        val mapped = CameraApiException.of(CameraApiErrorType.TIMEOUT, "t")
        assertSame(mapped, CameraApiErrorMapper.fromThrowable(mapped))
    }

    @Test
    fun urlsAreEncodedSortedAndJoinedToTheBasePath() {
        // Space becomes %20 rather than +, ~ stays as is, + and & are escaped, and é becomes its
        // two UTF-8 bytes.
        assertEquals("a%20b~%2B%26%C3%A9", CameraHttpTransport.encode("a b~+&é"))
        // The query is given out of order in a LinkedHashMap; buildPathAndQuery sorts by key, so
        // appVersion comes before type.
        val r = req("/v1/settings/policies", linkedMapOf("type" to "x y", "appVersion" to "1.5.9"))
        assertEquals("/v1/settings/policies?appVersion=1.5.9&type=x%20y", CameraHttpTransport.buildPathAndQuery(r))
        assertEquals("http://h:8080/api/v1/settings/policies?appVersion=1.5.9&type=x%20y", CameraHttpTransport.buildUrl("http://h:8080/api", r))
        // The signed form joins the base URL's path and the request path with one slash.
        assertEquals("/api/v1/x", CameraHttpTransport.buildCanonicalPathAndQuery("http://h/api/", req("v1/x")))
        // An empty request path yields the base path alone, a base with no path yields the request
        // path alone, and an unparseable base falls back to the request path.
        assertEquals("/api", CameraHttpTransport.buildCanonicalPathAndQuery("http://h/api", req("")))
        assertEquals("/v1/x", CameraHttpTransport.buildCanonicalPathAndQuery("http://h", req("/v1/x")))
        assertEquals("/v1/x", CameraHttpTransport.buildCanonicalPathAndQuery("not a url", req("/v1/x")))
        // Configuration: trailing slash dropped, baseURL spelling accepted, timeouts in ms or seconds.
        CameraApiConfiguration.fromJson("""{"baseURL":"http://h/api/","authTimeout":2.5,"matchTimeoutMs":7}""").let {
            assertEquals("http://h/api", it.baseUrl); assertEquals(2500, it.authTimeoutMs)
            assertEquals(7, it.matchTimeoutMs); assertEquals(10000, it.settingsTimeoutMs)
        }
        // An empty baseUrl falls back to the default host; local builds an http URL on port 8080
        // with the /api path for the given address.
        assertEquals("https://camera.service.example/api", CameraApiConfiguration.fromJson("""{"baseUrl":""}""").baseUrl)
        assertEquals("http://10.0.0.5:8080/api", CameraApiConfiguration.local("10.0.0.5").baseUrl)
    }

    @Test
    fun responseBodiesAreReadWithinTheirLimit() {
        fun body(n: Int) = ByteArrayInputStream(ByteArray(n) { 'a'.code.toByte() })
        // A null stream reads as an empty string, even with a zero limit.
        assertEquals("", CameraHttpTransport.readBody(null, 0))
        // A body of exactly the limit is read in full, and one byte more throws
        // response_body_too_large.
        assertEquals(20000, CameraHttpTransport.readBody(body(20000), 20000).length)
        assertEquals("response_body_too_large", assertThrows(IOException::class.java) { CameraHttpTransport.readBody(body(20001), 20000) }.message)
        // A zero limit with a real stream is an error of its own, unlike the null case.
        assertEquals("invalid_response_body_limit", assertThrows(IOException::class.java) { CameraHttpTransport.readBody(body(1), 0) }.message)
        // The limit counts bytes, not characters: é is two UTF-8 bytes and fits a limit of 2.
        assertEquals("é", CameraHttpTransport.readBody(ByteArrayInputStream("é".toByteArray()), 2))
        // CameraApiRequest checks its arguments in its constructor, and this combination is
        // refused there.
        assertThrows(IllegalArgumentException::class.java) {
            CameraApiRequest("GET", "/", emptyMap(), emptyMap(), null, null, 1, false, true, 0)
        }
    }

    @Test
    fun versionCheckAnswersBecomeAnOfferOrNone() {
        // parse keeps only the offer, which is null when the answer offers nothing.
        fun parse(s: String) = CameraAppVersionResponse.parse(s).offer
        // Builds a schema-1 answer with a latest release and a remind-later policy; store, hours
        // and extra fields can be replaced to break one rule at a time.
        fun answer(action: String, reason: String, store: String = "https://store.example/lumaq", hours: String = "24", extra: String = "") =
            """{"schemaVersion":1,"action":"$action","reason":"$reason","latest":{"appVersion":"1.6.0","title":"New","releaseNotes":"","storeUrl":"$store"$extra},"policy":{"remindLaterHours":$hours}}"""
        assertNull(parse("""{"schemaVersion":1,"action":"none","reason":"already_latest"}"""))
        // An optional update yields an offer that targets the latest appVersion, is not forced,
        // and keeps the 24-hour reminder.
        parse(answer("optional", "update_available"))!!.let {
            assertEquals("1.6.0", it.targetIdentifier); assertEquals(false, it.isForce); assertEquals(24.0, it.remindLaterHours, 0.0)
        }
        assertTrue(parse(answer("force", "force_required"))!!.isForce)
        // An empty storeUrl passes only when platform and channel are also given, and then a
        // fallback store URL is used; the same empty store without them is in the invalid list.
        assertEquals("https://app.example", parse(answer("optional", "update_available", store = "", extra = ""","platform":"android","channel":"ellalin""""))!!.storeUrl)
        // Invalid cases: schemaVersion as a string, trailing content after the object, an unknown
        // reason, action and reason that disagree, a store URL that is http, carries user info or
        // is empty, negative hours, hours that overflow a double, and an array root.
        val invalid = listOf(
            """{"schemaVersion":"1","action":"none","reason":"already_latest"}""",
            """{"schemaVersion":1,"action":"none","reason":"already_latest"} {}""",
            """{"schemaVersion":1,"action":"none","reason":"other"}""",
            answer("optional", "force_required"),
            answer("optional", "update_available", store = "http://store.example/x"),
            answer("optional", "update_available", store = "https://u@store.example/x"),
            answer("optional", "update_available", store = ""),
            answer("optional", "update_available", hours = "-1"),
            answer("optional", "update_available", hours = "1e400"),
            "[]",
        )
        invalid.forEach { s -> assertThrows(s, IllegalArgumentException::class.java) { parse(s) } }
    }

    @Test
    fun feedbackAndLoginRequestsAreCheckedBeforeSending() {
        // The defaults carry surrounding spaces and a blank uid, so the body checks also cover
        // trimming and the dropping of a blank optional field.
        fun feedback(contact: String = " me@x.io ", text: String = " broken ", uid: String? = "  ", images: List<CameraFeedbackSubmissionRequest.ImageAttachment> = emptyList()) =
            CameraFeedbackSubmissionRequest(contact, text, uid, "dev", "android", "1.5.9", "83", "en-US", images)
        // A fixed boundary makes the body predictable: contactInfo is the first part with its
        // value trimmed, the blank uid yields no accountUid part, the text is trimmed, and the
        // body ends with the closing delimiter.
        val body = String(feedback().toMultipartBody("B"), Charsets.UTF_8)
        assertTrue(body, body.startsWith("--B\r\nContent-Disposition: form-data; name=\"contactInfo\"\r\n\r\nme@x.io\r\n"))
        assertTrue(body, !body.contains("accountUid") && body.endsWith("--B--\r\n") && body.contains("\r\nbroken\r\n"))
        val png = CameraFeedbackSubmissionRequest.ImageAttachment(byteArrayOf(1), "a.png", "IMAGE/PNG")
        // The MIME type is lower-cased and the image bytes are written raw; ISO-8859-1 maps each
        // byte to one char, so the 0x01 byte can be matched in the string.
        assertTrue(String(feedback(images = listOf(png)).toMultipartBody("B"), Charsets.ISO_8859_1).contains("Content-Type: image/png\r\n\r\n\u0001\r\n"))
        // Each case breaks one limit: blank contact, 141-character text, 256-character contact, 10
        // images, a GIF, a JPEG one byte over 5 MiB, and SMS logins whose code has 3 digits,
        // contains a letter or is missing.
        val rejected = listOf<() -> Any>(
            { feedback(contact = "   ") },
            { feedback(text = "x".repeat(141)) },
            { feedback(contact = "c".repeat(256)) },
            { feedback(images = List(10) { png }) },
            { feedback(images = listOf(CameraFeedbackSubmissionRequest.ImageAttachment(byteArrayOf(1), "a.gif", "image/gif"))) },
            { feedback(images = listOf(CameraFeedbackSubmissionRequest.ImageAttachment(ByteArray(5 * 1024 * 1024 + 1), "a.jpg", "image/jpeg"))) },
            { CameraLoginRequest("13800000000", "+86", "dev", "sms_code", "123", "r", false, null) },
            { CameraLoginRequest("13800000000", "+86", "dev", "sms_code", "12a4", "r", false, null) },
            { CameraLoginRequest("13800000000", "+86", "dev", "sms_code", null, "r", false, null) },
        )
        // The index in the message shows which case failed to throw.
        rejected.forEachIndexed { i, make -> assertThrows("case $i", IllegalArgumentException::class.java) { make() } }
        // The accepted edges: 140 characters with 9 images, a four-digit code with leading zeros,
        // and a one-click login with no code and no country prefix.
        feedback(text = "x".repeat(140), images = List(9) { png })
        CameraLoginRequest("13800000000", "+86", "dev", "sms_code", "0042", "r", false, null)
        CameraLoginRequest("", null, "dev", "one_click", null, null, false, null)
    }
}
