/*
 * Binds two named message channels on a messenger to a CreativeCameraController, one for the
 * currentMaterial name and one for cycleMaterial. setUp builds a RelightSyncHelper per name with
 * the shared lazily created codec and registers a MaterialMessageHandler whose kind picks the
 * controller call.
 */
package app.camera2

import channels.Messenger
import androidx.compose.runtime.tooling.DispatchSupplier
import app.camera.creative.CreativeCameraController
import app.devicemodel.RelightSyncHelper
import codec.MessageCodec

object MaterialHostApiSetup {

  private val messageCodec: MessageCodec<Any?> by lazy(DispatchSupplier<MessageCodec<Any?>>(16))

  /** Sets up an instance of `CameraSparkleMaterialHostApiV1` to handle messages through the `binaryMessenger`. */
  @JvmOverloads
  fun setUp(
    binaryMessenger: Messenger,
    api: CreativeCameraController?,
  ) {
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.CameraSparkleMaterialHostApiV1.currentMaterial",
          messageCodec,
        )
      // With a null api the channel gets null in place of a handler.
      if (api != null) {
        channel.registerListener(MaterialMessageHandler(api, 0))
      } else {
        channel.registerListener(null)
      }
    }
    run {
      val channel =
        RelightSyncHelper(
          binaryMessenger,
          "dev.flutter.pigeon.lumaq4_flutter.CameraSparkleMaterialHostApiV1.cycleMaterial",
          messageCodec,
        )
      if (api != null) {
        // Kind 1 has no branch of its own in MaterialMessageHandler and lands in its else branch,
        // which calls rotateSparkle.
        channel.registerListener(MaterialMessageHandler(api, 1))
      } else {
        channel.registerListener(null)
      }
    }
  }
}
