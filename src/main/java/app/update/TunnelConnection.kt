/*
 * Pairs an accepted loopback socket with a socket to the release server and copies bytes between
 * them on two daemon threads, one for each direction. Whichever thread stops first, at end of
 * stream or on an IOException, calls closeConnection, which closes both sockets so that the other
 * thread's blocked read fails. The closed flag lets only that first call close the sockets, call
 * onClosed and log.
 */
package app.update

import android.util.Log
import app.util.Logger
import java.io.Closeable
import java.io.IOException
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "InternalUpdateTcpTunnel"

class TunnelConnection(
    val id: Int,
    val clientSocket: Socket,
    val releaseServerSocket: Socket,
    val onClosed: (TunnelConnection) -> Unit
) : Closeable {
    val closed = AtomicBoolean(false)

    fun startRelayThread(input: Socket, output: Socket, direction: String) {
        val relayThread = Thread({
            try {
                val input0 = input.getInputStream()
                val output0 = output.getOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input0.read(buffer)
                    if (read < 0) break
                    output0.write(buffer, 0, read)
                    output0.flush()
                }
                closeConnection(direction, null)
            } catch (e: IOException) {
                closeConnection(direction, e)
            }
        }, "lumaq-update-tunnel-$id-$direction")
        relayThread.isDaemon = true
        relayThread.start()
    }

    fun closeConnection(direction: String?, error: IOException?) {
        if (!closed.compareAndSet(false, true)) return
        try {
            clientSocket.close()
        } catch (ignored: IOException) {
        }
        try {
            releaseServerSocket.close()
        } catch (ignored: IOException) {
        }
        // onClosed runs after both sockets are closed; for connections made by TunnelServer it
        // removes this object from the active set.
        onClosed(this)
        if (error == null) {
            Logger.info(TAG, "connection closed, connectionId=$id, direction=$direction")
        } else {
            Logger.log(Log.WARN, TAG, "connection failed, connectionId=$id, direction=$direction", error)
        }
    }

    override fun close() {
        closeConnection(null, null)
    }
}
