/*
 * Runs the signed request path end to end against a BackendServer started for each test. The
 * unsigned bootstrap call returns a client credential, CameraClientAuthSigner adds signature
 * headers to a request, and CameraHttpTransport sends it. Failed responses pass through
 * CameraApiErrorMapper.fromHttp, so each case checks the mapped type, business code or status.
 * BackendServer.stop runs after each test so no server outlives it.
 */
package ai.ellalin.network.camera

import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner

/**
 * Every signed exchange rests on the transport (URL, error stream) and the signer (HMAC over the base path +
 * sorted, encoded query; fresh nonce; credential checks), verified by the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraSignedTransportTest {
    @After fun stop() = BackendServer.stop()

    @Test
    fun signedRequestsPassAndEachFailureMapsToItsType() {
        // Port 0 lets the server bind any free port; baseUrl reports the port it actually bound.
        val server = BackendServer.start(0)
        val base = server.baseUrl() + "/"
        val config = CameraApiConfiguration.fromJson("""{"baseUrl":"$base"}""")
        val transport = CameraHttpTransport(config)
        // The bootstrap request goes out unsigned; the data object of its response is bound as the
        // credential for every signed call that follows.
        val boot = transport.execute(CameraApiEndpoints.clientAuthBootstrap(
            CameraClientAuthBootstrapContext("android", "device-1", "1.5.9", "83", "zh-Hans")))
        assertEquals(boot.body, 200, boot.statusCode)
        val credential = Gson().fromJson(JsonParser.parseString(boot.body).asJsonObject["data"], CameraClientAuthCredential::class.java)
        val signer = CameraClientAuthSigner()

        // Query values with a space, '~', '/' and non-ASCII must be encoded as the server checks them; a base
        // URL with a trailing slash still signs "/api/...".
        val ctx = CameraApiRequestContext(1, CameraApiPlatform.ANDROID, "1.5.9", "83", "zh-Hans-CN", "a b~c/é")
        val signed = signer.sign(CameraApiEndpoints.filters(ctx), credential, base)
        val ok = transport.execute(signed)
        assertEquals(ok.body, 200, ok.statusCode)
        assertEquals("SUCCESS", JsonParser.parseString(ok.body).asJsonObject["code"].asString)

        fun failure(request: CameraApiRequest): CameraApiException {
            val raw = transport.execute(request)
            return CameraApiErrorMapper.fromHttp(raw.statusCode, raw.body)
        }
        // Resending the same signed request, nonce unchanged, is refused as an invalid signature
        // and maps to HTTP_ERROR, not UNAUTHORIZED.
        val replay = failure(signed)
        assertEquals(CameraApiErrorType.HTTP_ERROR, replay.type)
        assertEquals("AUTH_CLIENT_SIGNATURE_INVALID", replay.businessCode)
        // The same request sent unsigned is told that its signature headers are missing.
        assertEquals("AUTH_CLIENT_SIGNATURE_HEADERS_MISSING", failure(CameraApiEndpoints.filters(ctx)).businessCode)
        // A valid signature alone does not open the session endpoint; with no login session the
        // result is UNAUTHORIZED with status 401.
        val noSession = failure(signer.sign(CameraApiEndpoints.session(), credential, base))
        assertEquals(CameraApiErrorType.UNAUTHORIZED, noSession.type)
        assertEquals(401, noSession.httpStatusCode)

        // Credential checks happen in sign itself, before anything is sent: a blank keyId throws a
        // BUSINESS_ERROR, and an HmacSHA1 credential is refused with the unsupported-algorithm
        // message.
        val blank = Gson().fromJson("""{"keyId":"  ","secret":"s"}""", CameraClientAuthCredential::class.java)
        assertEquals(CameraApiErrorType.BUSINESS_ERROR, assertThrows(CameraApiException::class.java) { signer.sign(signed, blank, base) }.type)
        val sha1 = Gson().fromJson("""{"keyId":"k","secret":"s","algorithm":"HmacSHA1"}""", CameraClientAuthCredential::class.java)
        assertEquals("client credential algorithm unsupported", assertThrows(CameraApiException::class.java) { signer.sign(signed, sha1, base) }.message)
    }
}
