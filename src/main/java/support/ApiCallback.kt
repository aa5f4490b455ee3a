package support

import ai.ellalin.network.camera.CameraApiException

/** The outcome of one call to the app's backend. */
interface ApiCallback<T> {
    fun onSuccess(value: T)

    fun onError(exception: CameraApiException)
}
