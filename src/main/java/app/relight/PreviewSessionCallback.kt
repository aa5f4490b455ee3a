package app.relight

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest

/**
 * Camera2 session state callback that starts the repeating capture request.
 * On success it stores the session and submits the request; on failure it
 * reports the error to the owner.
 */
internal class PreviewSessionCallback(
    private val owner: QrCameraView,
    // Request builder submitted as a repeating request on the owner's camera handler.
    private val requestBuilder: CaptureRequest.Builder,
) : CameraCaptureSession.StateCallback() {

    // Stores the session and starts repeating frames, or closes it if the owner has stopped.
    override fun onConfigured(session: CameraCaptureSession) {
        if (owner.started) {
            owner.captureSession = session
            runCatching {
                session.setRepeatingRequest(
                    requestBuilder.build(), null, owner.cameraHandler
                )
            }.onFailure(owner::reportError)
            return
        }
        session.close()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        val exception = IllegalStateException("")
        owner.reportError(exception)
    }
}
