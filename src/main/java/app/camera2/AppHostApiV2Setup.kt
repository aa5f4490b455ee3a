/*
 * Registers the six AppHostApiV2 channels on a messenger, each with the shared codec and its own
 * AppHostApiV2Handler whose operation index selects the matching branch. Five channel names use
 * the dev.flutter.pigeon.lumaq4_flutter.AppHostApiV2 prefix, and the route channel uses its own
 * app.route.v2 name. With a null api every channel is still built, but null is registered in place
 * of a handler.
 */
package app.camera2

import channels.Messenger
import app.devicemodel.RelightSyncHelper
import app.onboarding.AlignmentBackend
import codec.MessageCodec

/** Generated class from Pigeon that registers handlers for AppHostApiV2. */
object AppHostApiV2Setup {

  /**
   * Created lazily on first use and shared by all six channels. The result is cast unchecked to
   * MessageCodec<Any?>.
   */
  val codec: MessageCodec<Any?> by lazy {
    androidx.compose.runtime.tooling.DispatchSupplier<Any?>(9).invoke() as MessageCodec<Any?>
  }

  fun setUp(binaryMessenger: Messenger, api: AlignmentBackend? ) {
    setUp(binaryMessenger, api, "")
  }

  fun setUp(binaryMessenger: Messenger, api: AlignmentBackend? , messageChannelSuffix: String) {
    // Example: suffix "main" becomes ".main", giving "...AppHostApiV2.handshake.main" and
    // "app.route.v2.main". An empty suffix leaves every name unchanged.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    // The five channels use operation indices 0 to 4, and the route channel 5. Each index must
    // match the AppHostApiV2Handler branch for that method, e.g. 2 is page ready.
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.AppHostApiV2.handshake$separatedMessageChannelSuffix",
          codec)
      if (api  !=  null) {
        channel.registerListener(AppHostApiV2Handler(api, 0))
      } else {
        channel.registerListener(null)
      }
    }
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.AppHostApiV2.reportFlutterReady$separatedMessageChannelSuffix",
          codec)
      if (api  !=  null) {
        channel.registerListener(AppHostApiV2Handler(api, 1))
      } else {
        channel.registerListener(null)
      }
    }
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.AppHostApiV2.reportFlutterPageReady$separatedMessageChannelSuffix",
          codec)
      if (api  !=  null) {
        channel.registerListener(AppHostApiV2Handler(api, 2))
      } else {
        channel.registerListener(null)
      }
    }
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.AppHostApiV2.requestFlutterContainerClose$separatedMessageChannelSuffix",
          codec)
      if (api  !=  null) {
        channel.registerListener(AppHostApiV2Handler(api, 3))
      } else {
        channel.registerListener(null)
      }
    }
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.AppHostApiV2.reportFlutterDiagnostic$separatedMessageChannelSuffix",
          codec)
      if (api  !=  null) {
        // Index 4 has no branch of its own in the handler, so it falls to the else branch, which
        // decodes a diagnostic event.
        channel.registerListener(AppHostApiV2Handler(api, 4))
      } else {
        channel.registerListener(null)
      }
    }
    run {
      // Route requests come on the route capability's own channel.
      val channel = RelightSyncHelper(binaryMessenger, "app.route.v2$separatedMessageChannelSuffix", codec)
      channel.registerListener(if (api != null) AppHostApiV2Handler(api, 5) else null)
    }
  }
}
