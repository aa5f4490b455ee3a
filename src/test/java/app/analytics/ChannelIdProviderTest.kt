/*
 * Checks ChannelIdProvider. readChannelId reads the channel asset stream and returns the id or
 * throws IOException, and getChannelId falls back to a default channel when the asset is absent.
 * The accepted form is a single line with at most one trailing LF, and the size, format and UTF-8
 * checks each report their own message.
 */
package app.analytics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException

/** Analytics and the update check send the channel id read from the lumaq_channel.txt asset under these rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChannelIdProviderTest {
    private fun read(bytes: ByteArray) = ChannelIdProvider.readChannelId(bytes.inputStream())

    @Test
    fun acceptsOneStrictLineAndFallsBackWithoutTheAsset() {
        // A single trailing LF is stripped, and a value with no newline passes too.
        assertEquals("ellalin", read("ellalin\n".toByteArray()))
        assertEquals("Vendor_2-x", read("Vendor_2-x".toByteArray()))
        // Rejected: empty input, CRLF, two newlines, an inner newline, a leading BOM, a leading
        // digit, the value UnKnown, 65 characters and an inner space.
        for (bad in listOf("", "ellalin\r\n", "ellalin\n\n", "ell\nalin", "\uFEFFellalin", "1channel", "UnKnown",
            "a".repeat(65), "chan nel")) {
            assertThrows(bad, IOException::class.java) { read(bad.toByteArray()) }
        }
        // 257 bytes trip the size cap, while 256 bytes pass it and fail only the format rule.
        assertEquals("channel asset exceeds maximum size", assertThrows(IOException::class.java) { read("a".repeat(257).toByteArray()) }.message)
        assertEquals("channel id has invalid format", assertThrows(IOException::class.java) { read("a".repeat(256).toByteArray()) }.message)
        // A lone 0xC3 lead byte is a truncated UTF-8 sequence and is reported as invalid UTF-8.
        assertEquals("channel asset is not valid UTF-8", assertThrows(IOException::class.java) { read(byteArrayOf('a'.code.toByte(), 0xC3.toByte())) }.message)
        // The APK carries no channel asset here, so the fallback channel is used (and cached).
        assertEquals("examplevendor", ChannelIdProvider.getChannelId(ApplicationProvider.getApplicationContext()))
    }
}
