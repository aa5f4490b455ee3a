/*
 * Forwards each network event it overrides (available, capabilities changed, lost) to
 * ModelDownloadCoordinator.onNetworkChanged with a string naming the event. The Network and
 * capabilities arguments are ignored.
 */
package app.relight

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkStateCallback(val context: Context) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        ModelDownloadCoordinator.onNetworkChanged(context, "available")
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        ModelDownloadCoordinator.onNetworkChanged(context, "capabilities")
    }

    override fun onLost(network: Network) {
        ModelDownloadCoordinator.onNetworkChanged(context, "lost")
    }
}
