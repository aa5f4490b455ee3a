package androidx.compose.runtime.snapshots

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** A one-argument function over [first] and [second], picked by [kind]. */
@Suppress("UNCHECKED_CAST")
class e_2<R>(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val kind: Int) : (Any?) -> R {
    override fun invoke(p: Any?): R = run(p) as R

    private fun run(p: Any?): Any? = when (kind) {
        // The local download server is reachable on Wi-Fi and Ethernet networks only.
        2 -> {
            val capabilities = (first as ConnectivityManager).getNetworkCapabilities(p as Network)
            capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }
        else -> throw IllegalArgumentException("Unsupported function kind $kind")
    }
}
