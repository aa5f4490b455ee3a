package network

import ai.ellalin.network.camera.CameraApiErrorType
import ai.ellalin.network.camera.CameraApiException

object ApiErrors {
    /** Connection-level failures (no network, timeout, DNS, TLS) that the user can fix by reconnecting. */
    @JvmStatic
    fun isRecoverable(exception: CameraApiException): Boolean = when (exception.type) {
        CameraApiErrorType.NO_NETWORK,
        CameraApiErrorType.TIMEOUT,
        CameraApiErrorType.DNS_FAILURE,
        CameraApiErrorType.TLS_FAILURE -> true
        else -> false
    }
}
