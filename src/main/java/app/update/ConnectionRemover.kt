/*
 * Callback given to each tunnel connection that removes that connection from the shared set of
 * live connections.
 */
package app.update

import java.util.concurrent.ConcurrentHashMap

class ConnectionRemover(
    private val connections: ConcurrentHashMap.KeySetView<TunnelConnection, Boolean>
) : (TunnelConnection) -> Unit {
    override fun invoke(connection: TunnelConnection) {
        connections.remove(connection)
    }
}
