/*
 * Runs a local TCP relay. A daemon accept thread takes each loopback connection, opens a matching
 * socket to port 80 on the release host, and hands both to a TunnelConnection registered in
 * activeConnections. close() stops the loop by closing the listening socket, closes every
 * registered connection and waits briefly for the accept thread. Both threads share the closed
 * flag and check it to avoid work after shutdown.
 */
package app.update

import android.util.Log
import app.util.Logger
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

private const val TAG = "InternalUpdateTcpTunnel"
private const val RELEASE_SERVER_PORT = 80

// Accepts connections on the bound loopback socket and relays each one to the release server.
class TunnelServer(
    val releaseServerHost: String,
    val serverSocket: ServerSocket
) : Closeable {
    val closed = AtomicBoolean(false)
    /**
     * Numbers connections from 1 in the order they are accepted; the number appears in log lines
     * and relay thread names.
     */
    val connectionCount = AtomicInteger(0)
    val activeConnections: ConcurrentHashMap.KeySetView<TunnelConnection, Boolean> =
        ConcurrentHashMap.newKeySet<TunnelConnection>()
    val acceptThread: Thread

    init {
        acceptThread = Thread({
            while (!closed.get()) {
                try {
                    val localSocket = serverSocket.accept()
                    val id = connectionCount.incrementAndGet()
                    Logger.info(TAG, "connection open, connectionId=$id, client=${localSocket.remoteSocketAddress}")
                    try {
                        val releaseSocket = Socket()
                        releaseSocket.tcpNoDelay = true
                        releaseSocket.keepAlive = true
                        // With a 5000 ms read timeout, the release-to-client relay gets a
                        // SocketTimeoutException after 5 seconds without server data, and that
                        // tears down the whole connection.
                        releaseSocket.soTimeout = 5000
                        releaseSocket.connect(
                            InetSocketAddress(releaseServerHost, RELEASE_SERVER_PORT),
                            3000
                        )
                        val connection = TunnelConnection(id, localSocket, releaseSocket, ConnectionRemover(activeConnections))
                        activeConnections.add(connection)
                        // close() sets closed before it copies the set. A connection added after
                        // that copy therefore sees closed here and is closed by this branch, and
                        // the flag inside closeConnection prevents a double close.
                        if (closed.get()) {
                            connection.closeConnection(null, null)
                            continue
                        }
                        connection.startRelayThread(localSocket, releaseSocket, "client-to-release")
                        connection.startRelayThread(releaseSocket, localSocket, "release-to-client")
                    } catch (error: IOException) {
                        // A release server that cannot be reached within 3000 ms drops only this
                        // client, and the loop keeps accepting.
                        Logger.log(Log.WARN, TAG, "connection connect release failed, connectionId=$id", error)
                        try {
                            localSocket.close()
                        } catch (ignored: IOException) {
                        }
                    }
                } catch (ignored: IOException) {
                    // Closing serverSocket in close() makes accept throw, which ends the loop
                    // without a warning; other accept failures are logged and the loop retries.
                    if (!closed.get()) {
                        Logger.warn(TAG, "accept failed, localPort=${serverSocket.localPort}")
                    }
                }
            }
        }, "lumaq-update-tunnel-accept-${serverSocket.localPort}")
        acceptThread.isDaemon = true
        acceptThread.start()
        Logger.info(TAG, "start: localPort=${serverSocket.localPort}, releaseServerHost=$releaseServerHost, releaseServerPort=$RELEASE_SERVER_PORT")
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        try {
            serverSocket.close()
        } catch (ignored: IOException) {
        }
        // Iterates over a copy because each closeConnection removes its connection from the set
        // through ConnectionRemover.
        activeConnections.toList().forEach { it.closeConnection(null, null) }
        // Joining is skipped when close() runs on the accept thread itself, since it would only
        // wait out the timeout; otherwise the wait is capped at 1000 ms.
        if (Thread.currentThread() !== acceptThread) {
            try {
                acceptThread.join(1000)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt()
                Logger.log(Log.WARN, TAG, "close: interrupted while waiting for accept thread.", e)
            }
        }
        Logger.info(TAG, "close: localPort=${serverSocket.localPort}")
    }
}
