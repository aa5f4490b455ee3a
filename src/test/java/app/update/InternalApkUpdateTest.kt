/*
 * Checks the office-network update path, from choosing one APK link in a directory listing and
 * comparing versions to the socket relay behind the tunnel. The relay test builds two loopback
 * socket pairs so the tunnel sits between an app end and a release end. It sends bytes each way,
 * closes the release end, and waits for the connection's close callback.
 */
package app.update

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** The office-network APK update check: which release build it offers. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class InternalApkUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun internalApkCheckPicksTheArmReleaseBuild() {
        // Off the office Wi-Fi the check ends before any request.
        assertNull(findAvailableUpdate(app))
        // The listing mixes double-quoted, single-quoted and unquoted href values and an
        // upper-case tag. Only one link is an arm64-v8a release named with hyphens and without
        // "unsigned".
        val listing = """<a href="LumaQ_ellalin_1.6.0_armeabi-v7a_release.apk">x</a> <a href='LumaQ_ellalin_1.6.0_arm64_v8a_release_unsigned.apk'>
            <a href="LumaQ_ellalin_1.6.0_arm64-v8a_debug.apk"> <A HREF=LumaQ_ellalin_1.6.0_arm64-v8a_release_signed.apk> <a href="notes.txt">"""
        // The chosen file name is appended to the directory URL, which already ends with a slash.
        assertEquals("http://dist.example/20240101_ver_1.6.0/LumaQ_ellalin_1.6.0_arm64-v8a_release_signed.apk",
            pickApkUrl("http://dist.example/20240101_ver_1.6.0/", listing))
        // With no arm64-v8a release build the result is null, rather than a debug build or another
        // ABI.
        assertNull(pickApkUrl("http://dist.example/x/", """<a href="a_arm64-v8a_debug.apk"> <a href="b_x86_release.apk">"""))
        assertTrue(compareVersions("1.5.10", "1.5.9") > 0)
        assertTrue(compareVersions("1.6", "1.5.9.9") > 0)
        assertEquals(0, compareVersions("1.5.9", "1.5.9"))
    }

    /** The tunnel's relay copies bytes both ways and closes both ends, once, when either side hangs up. */
    @Test
    fun tunnelRelaysBothWaysAndClosesThePairOnce() {
        val loopback = InetAddress.getLoopbackAddress()
        // Port 0 lets the system pick a free port. The server socket closes after one accept,
        // leaving a connected client and server pair.
        fun pair(): Pair<Socket, Socket> = ServerSocket(0, 1, loopback).use { s -> Socket(loopback, s.localPort).let { it to s.accept() } }
        val (app, tunnelClientSide) = pair()
        val (tunnelReleaseSide, release) = pair()
        val closed = CopyOnWriteArrayList<TunnelConnection>()
        // The callback records each close, so the test can count how many times it fired.
        val connection = TunnelConnection(1, tunnelClientSide, tunnelReleaseSide) { closed += it }
        connection.startRelayThread(tunnelClientSide, tunnelReleaseSide, "client-to-release")
        connection.startRelayThread(tunnelReleaseSide, tunnelClientSide, "release-to-client")
        app.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".toByteArray())
        // readNBytes blocks until all 18 bytes arrive, so passing shows the client-to-release
        // thread copied the whole request.
        assertArrayEquals("GET / HTTP/1.0\r\n\r\n".toByteArray(), release.getInputStream().readNBytes(18))
        release.getOutputStream().write("<a>".toByteArray())
        assertArrayEquals("<a>".toByteArray(), app.getInputStream().readNBytes(3))
        release.close()
        // Closing the release end must make the relay close the tunnel's client side, which the
        // app end reads as end of stream.
        assertEquals(-1, app.getInputStream().read())
        // The callback may run on a relay thread after the read returns, so the test polls for up
        // to about a second. The list must then hold this connection exactly once, not once per
        // thread.
        repeat(100) { if (closed.isEmpty()) Thread.sleep(10) }
        assertEquals(listOf(connection), closed.toList())
        assertTrue(tunnelClientSide.isClosed && tunnelReleaseSide.isClosed)
        app.close()
    }
}
