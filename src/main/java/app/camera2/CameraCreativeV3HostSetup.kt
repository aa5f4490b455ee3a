/*
 * Registers the handshake and applyIntent channels of CameraCreativeHostApiV3 on a messenger. Each
 * is bound to a CameraCreativeHostApiV3Handler over the given controller with operation index 0 or
 * 1. Both channels share the lazily created codec, and a null controller registers null on each
 * channel instead.
 */
package app.camera2

import channels.Messenger
import app.camera.creative.CreativeCameraController
import app.devicemodel.RelightSyncHelper
import codec.MessageCodec

/** Generated class from Pigeon that registers handlers for CameraCreativeHostApiV3. */
object CameraCreativeV3HostSetup {

  val codec: MessageCodec<Any?> by lazy {
    androidx.compose.runtime.tooling.DispatchSupplier<Any?>(14).invoke() as MessageCodec<Any?>
  }

  fun setUp(binaryMessenger: Messenger, api: CreativeCameraController?) {
    setUp(binaryMessenger, api, "")
  }

  fun setUp(binaryMessenger: Messenger, api: CreativeCameraController?, messageChannelSuffix: String) {
    // A non-empty suffix is prefixed with a dot, e.g. "cam2" gives a name ending
    // ".applyIntent.cam2", while an empty one adds nothing.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeHostApiV3.handshake$separatedMessageChannelSuffix",
          codec,
        )
      if (api != null) {
        channel.registerListener(CameraCreativeHostApiV3Handler(api, 0))
      } else {
        channel.registerListener(null)
      }
    }
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeHostApiV3.applyIntent$separatedMessageChannelSuffix",
          codec,
        )
      if (api != null) {
        channel.registerListener(CameraCreativeHostApiV3Handler(api, 1))
      } else {
        channel.registerListener(null)
      }
    }
  }
}
