/*
 * Registers the handshake and applyIntent channels of CameraCreativeHostApiV4. Each is bound to a
 * CameraCreativeV4Handler over the controller with operation 0 or 1, which selects negotiateV4 or
 * applyModeIntent. Both share one lazily built codec, and a null controller registers null on each
 * channel.
 */
package app.camera2

import channels.Messenger
import app.camera.creative.CreativeCameraController
import app.devicemodel.RelightSyncHelper
import codec.MessageCodec

/** Generated class from Pigeon that registers handlers for CameraCreativeHostApiV4. */
object CameraCreativeV4HostSetup {

  val codec: MessageCodec<Any?> by lazy {
    androidx.compose.runtime.tooling.DispatchSupplier<Any?>(15).invoke() as MessageCodec<Any?>
  }

  fun setUp(binaryMessenger: Messenger, api: CreativeCameraController? ) {
    setUp(binaryMessenger, api, "")
  }

  fun setUp(binaryMessenger: Messenger, api: CreativeCameraController? , messageChannelSuffix: String) {
    // Example: suffix "x" gives "...CameraCreativeHostApiV4.handshake.x".
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeHostApiV4.handshake$separatedMessageChannelSuffix",
          codec)
      if (api  !=  null) {
        channel.registerListener(CameraCreativeV4Handler(api, 0))
      } else {
        channel.registerListener(null)
      }
    }
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeHostApiV4.applyIntent$separatedMessageChannelSuffix",
          codec)
      if (api  !=  null) {
        // Index 1 reaches the handler's else branch, and any non-zero index would also be treated
        // as applyIntent.
        channel.registerListener(CameraCreativeV4Handler(api, 1))
      } else {
        channel.registerListener(null)
      }
    }
  }
}
