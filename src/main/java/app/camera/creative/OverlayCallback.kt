/*
 * Handles the reply to "show" on the UI thread: success runs OverlayAction mode 6, while an error
 * or no reply both run mode 5.
 */
package app.camera.creative

import codec.ResultCallback

class OverlayCallback(
  val owner: CameraOverlayController,
) : ResultCallback {

  override fun onError(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    owner.activity.runOnUiThread(OverlayAction(owner, 5))
  }

  override fun onSuccess(result: Any?) {
    owner.activity.runOnUiThread(OverlayAction(owner, 6))
  }

  override fun onNoReply() {
    owner.activity.runOnUiThread(OverlayAction(owner, 5))
  }
}
