/*
 * Wires the getBootstrapSnapshot channel to an AlignmentBackend. setUp builds the channel name,
 * pairs it with the shared codec in a RelightSyncHelper, and registers either a
 * TaggedCallbackAdapter over the api or null.
 */
package app.camera2

import channels.Messenger
import app.devicemodel.RelightSyncHelper
import app.onboarding.AlignmentBackend
import codec.MessageCodec

/** Generated class from Pigeon that registers handlers for AppHostApi. */
object AppHostApiSetup {

  /**
   * Built once on first access and then shared by every channel this object creates.
   */
  val codec: MessageCodec<Any?> by lazy {
    androidx.compose.runtime.tooling.DispatchSupplier<Any?>(8).invoke() as MessageCodec<Any?>
  }

  fun setUp(binaryMessenger: Messenger, api: AlignmentBackend?) {
    setUp(binaryMessenger, api, "")
  }

  fun setUp(binaryMessenger: Messenger, api: AlignmentBackend?, messageChannelSuffix: String) {
    // Example: suffix "beta" makes the name end in ".getBootstrapSnapshot.beta", while an empty
    // suffix adds nothing.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.AppHostApi.getBootstrapSnapshot$separatedMessageChannelSuffix",
          codec,
        )
      if (api != null) {
        channel.registerListener(androidx.core.view.inputmethod.TaggedCallbackAdapter(api, 16))
      } else {
        channel.registerListener(null)
      }
    }
  }
}
