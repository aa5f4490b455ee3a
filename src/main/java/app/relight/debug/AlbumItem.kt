/*
 * Tracks the lifecycle of a single file-download server socket and helps build a reachable URL for
 * it. The current socket and a RunningBase status are shared across threads and guarded by one
 * lock. setState stores the new status and then posts a DispatchRunnable to the main thread.
 * finishStart and stopIfCurrent each clear the socket and return to ServerStopped inside the lock,
 * then close sockets after releasing it. The URL is built from an address chosen among the
 * device's network link addresses.
 */
package app.relight.debug

import android.net.ConnectivityManager
import android.util.Log
import androidx.compose.runtime.snapshots.e_2
import app.camera.KeyedComparator
import app.camera3.DispatchRunnable
import app.camera3.DispatchTask
import app.image.ImageDispatchFunction
import app.util.Logger
import app.util.ThreadPools
import java.net.Inet6Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.descriptors.a_2

object ComputerFileDownloadServer {
    /**
     * Guards serverSocket and state together, so the check-and-clear steps in finishStart and
     * stopIfCurrent run as one unit.
     */
    val lock = Any()

    /** Told of every status change, on the main thread. */
    val listeners = CopyOnWriteArraySet<(RunningBase) -> Unit>()
    /**
     * A copy-on-write set lets closeActiveClients iterate while other threads add or remove
     * sockets.
     */
    val activeClients = CopyOnWriteArraySet<Socket>()

    /**
     * Volatile, so reads outside the lock see the latest socket.
     */
    @Volatile var serverSocket: ServerSocket? = null

    @Volatile var state: RunningBase = ServerStopped
        private set

    fun setState(newState: RunningBase) {
        // State is written before the post, so any thread reading state already sees the new value
        // when the main-thread task runs.
        state = newState
        ThreadPools.postToMain(DispatchRunnable(newState, 15))
    }

    fun finishStart(
        callback: MagicActivityCallback,
        result: LoginResult,
        failedServerSocket: ServerSocket?,
        failure: Exception?,
    ) {
        synchronized(lock) {
            // This also clears the server while state is ServerStarting, whichever socket was passed
            // in.
            if (serverSocket === failedServerSocket || state is ServerStarting) {
                serverSocket = null
                setState(ServerStopped)
            }
        }
        // The socket is closed after the lock is released, and a null socket makes this a no-op; a
        // close failure is only logged.
        runCatching { failedServerSocket?.close() }.onFailure {
            Logger.log(
                Log.WARN,
                "ComputerFileDownloadServer",
                "finishStart: failed to close server socket.",
                it,
            )
        }
        failure?.let {
            Logger.error("ComputerFileDownloadServer", "start: HTTP service failed.", it)
        }
        // The callback is posted with the result on every path, even when the state was left
        // unchanged.
        ThreadPools.postToMain(DispatchTask(callback, result, 24))
    }

    fun stopIfCurrent(server: ServerSocket) {
        synchronized(lock) {
            // A stale server returns here without closing anything, so it cannot shut down a newer
            // socket or its clients.
            if (serverSocket !== server) return
            serverSocket = null
            setState(ServerStopped)
        }
        runCatching { server.close() }.onFailure {
            Logger.log(
                Log.WARN,
                "ComputerFileDownloadServer",
                "stopIfCurrent: failed to close socket.",
                it,
            )
        }
        // Client sockets are closed only when the given server was the current one.
        closeActiveClients()
    }

    fun closeActiveClients() {
        activeClients.forEach { client ->
            runCatching { client.close() }.onFailure {
                Logger.log(
                    Log.WARN,
                    "ComputerFileDownloadServer",
                    "closeActiveClients: failed to close client.",
                    it,
                )
            }
        }
        activeClients.clear()
    }

    fun buildHttpUrl(
        address: InetAddress,
        port: Int,
    ): String {
        val host = (address.hostAddress?.substringBefore('%') ?: address.hostName)
        val urlHost = if (address is Inet6Address) "[$host]" else host
        return "http://$urlHost:$port"
    }

    // Collects the link addresses of the matching networks, filters and sorts them, and returns the best one.
    fun findNetworkAddress(
        connectivityManager: ConnectivityManager,
        serverPort: Int,
    ): InetAddress? {
        // Returns null when no network or address passes the filters; the sort consumes the whole
        // sequence before firstOrNull picks one.
        return connectivityManager.allNetworks.asSequence()
            .filter(e_2(connectivityManager, serverPort, 2))
            .mapNotNull(ImageDispatchFunction(connectivityManager, 22))
            .flatMap(a_2<List<android.net.LinkAddress>>(10))
            .map(a_2<InetAddress>(8))
            .filter(a_2<Boolean>(9))
            .sortedWith(KeyedComparator(5))
            .firstOrNull() as InetAddress?
    }
}
