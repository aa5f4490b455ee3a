/*
 * Declares the two host calls, handshake and applyIntent, and wires them to message channels.
 * setUp builds one channel per call, named from a fixed prefix plus an optional suffix, and
 * attaches a CameraCreativeHostApiHandler whose opcode selects the call.
 */
package app.camera2

import channels.Messenger
import app.devicemodel.RelightSyncHelper
import codec.MessageCodec

interface CameraCreativeHostApi {
    fun handshake(request: CameraCreativeHandshakeRequest): CameraCreativeHandshakeResponse
    fun applyIntent(intent: CameraCreativeIntent): HostOperationResult

    companion object {
        /** The codec used by CameraCreativeHostApi. */
        val codec: MessageCodec<Any?> by lazy {
            // Built on first use and then shared by every channel that setUp creates.
            GeneratedMessageCodec(0)
        }
        /** Sets up an instance of `CameraCreativeHostApi` to handle messages through the `binaryMessenger`. */
        @JvmOverloads fun setUp(binaryMessenger: Messenger, api: CameraCreativeHostApi?, messageChannelSuffix: String = "") {
            // A non-empty suffix gets a leading dot, so the suffix "cam" gives a name ending in
            // "handshake.cam". An empty suffix leaves the base name unchanged.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            run {
                val channel = RelightSyncHelper(binaryMessenger, "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeHostApiV2.handshake$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    // Opcode 0 makes the handler call handshake. The handler sends any other
                    // opcode, including the 1 used below, to applyIntent.
                    channel.registerListener(CameraCreativeHostApiHandler(api, 0))
                } else {
                    // When api is null, a null listener is registered in place of a handler, for
                    // both channel names.
                    channel.registerListener(null)
                }
            }
            run {
                val channel = RelightSyncHelper(binaryMessenger, "dev.flutter.pigeon.lumaq4_flutter.CameraCreativeHostApiV2.applyIntent$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.registerListener(CameraCreativeHostApiHandler(api, 1))
                } else {
                    channel.registerListener(null)
                }
            }
        }
    }
}
