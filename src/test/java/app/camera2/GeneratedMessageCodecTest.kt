/*
 * Checks GeneratedMessageCodec by encoding values and decoding them back. The constructor argument
 * picks the variant: one for the Flutter bridge, others for the creative-camera channel versions.
 * Each variant must read back its own message types, including nested lists, maps holding null
 * values and enums, and an enum value unknown to a variant decodes to null.
 */
package app.camera2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.ByteBuffer

/** The Flutter bridge and the creative-camera channels exchange these typed messages; each variant's tags must read back what they write. */
class GeneratedMessageCodecTest {
    /**
     * flip sets the limit to the written length and the position to 0, so decode reads the encoded
     * bytes from the start.
     */
    private fun roundTrip(codec: GeneratedMessageCodec, value: Any?): Any? = codec.decode((codec.encode(value) as ByteBuffer).flip())

    @Test
    fun everyVariantReadsBackItsOwnMessages() {
        // The whole list is encoded as one value, so list encoding and every bridge message's
        // fields are checked in one round trip.
        val bridge = GeneratedMessageCodec(3)
        val messages = listOf(
            AppBootstrapSnapshot("zh-Hans", ThemeMode.DARK, AuthState.AUTHENTICATED, 7L),
            FlutterRouteRequest("/album", mapOf("id" to "p1", "n" to 2L, "none" to null), "r1"),
            BridgeHandshakeRequest(1L, 3L, "1.0.0", "flutter_module", listOf("album", null)),
            BridgeHandshakeResponse(2L, "1.5.9", "android", "host", "s1", listOf("album")),
            HostOperationResult(true, "ok", "t1"),
            FlutterReadyEvent("s1", 2L, "flutter_module"),
            FlutterPageReadyEvent("s1", "r1", "/album"),
            FlutterCloseRequest("s1", "r1", "back"),
            FlutterDiagnosticEvent("s1", "frame", "warn", "slow", "t2"),
            FlutterRouteAck("r1", false, "unknown_route", "t3"),
        )
        assertEquals(messages, roundTrip(bridge, messages))

        // Variants 0, 1 and 2 each round-trip the types of their own channel version, including a
        // nested snapshot that holds an enum.
        assertEquals(CameraCreativeHandshakeResponse(2L, listOf("sparkle"), CameraCreativeSnapshot(CameraCreativeEffect.STAR_COLLAGE, 4L)),
            roundTrip(GeneratedMessageCodec(0), CameraCreativeHandshakeResponse(2L, listOf("sparkle"), CameraCreativeSnapshot(CameraCreativeEffect.STAR_COLLAGE, 4L))))
        assertEquals(CameraCreativeHandshakeResponseV3(3L, listOf("postcard"), CameraCreativeSnapshotV3(CameraCreativeEffectV3.POSTCARD, 1L)),
            roundTrip(GeneratedMessageCodec(1), CameraCreativeHandshakeResponseV3(3L, listOf("postcard"), CameraCreativeSnapshotV3(CameraCreativeEffectV3.POSTCARD, 1L))))
        val v4 = listOf(CameraCreativeIntentV4("q", CameraCreativeEffectV4.ANIMAL), CameraCreativeHandshakeRequestV4(1L, 4L, listOf("animal")))
        assertEquals(v4, roundTrip(GeneratedMessageCodec(2), v4))

        // An enum raw value this side doesn't know decodes to null instead of failing.
        val unknown = (GeneratedMessageCodec(2).encode(CameraCreativeEffectV4.STAR_COLLAGE) as ByteBuffer).flip()
        assertNull(GeneratedMessageCodec(0).decode(unknown))
    }
}
