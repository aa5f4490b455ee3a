package errors

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraApiErrorType
import ai.ellalin.network.camera.CameraApiException
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast

/** Common handling of backend errors before a screen shows its own failure message. */
object ApiErrorHandler {
    /**
     * When the device has no usable network, tells the user to check the connection and returns
     * true; otherwise false, leaving the message to the caller.
     */
    @JvmStatic
    fun recover(context: Context): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        Toast.makeText(context, R.string.common_no_network_connection, Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Account errors are handled here: a login held on another device (or an expired login) is
     * reported with the login conflict message when showToast is set. Returns whether it was handled.
     */
    @JvmStatic
    fun handle(context: Context, exception: CameraApiException, showToast: Boolean): Boolean {
        if (exception.type != CameraApiErrorType.UNAUTHORIZED && exception.type != CameraApiErrorType.LOGIN_CONFLICT) return false
        if (showToast) Toast.makeText(context, R.string.login_conflict_message, Toast.LENGTH_SHORT).show()
        return true
    }
}
