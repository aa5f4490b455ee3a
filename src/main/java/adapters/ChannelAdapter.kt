package adapters

import app.devicemodel.RelightSyncHelper
import app.image.NativeBridgeHandler
import app.platform.ReplyCallback
import app.util.Logger
import bridge.BinaryReply
import channels.MessageListener
import codec.BinaryMessageHandler
import codec.MessageCodec
import codec.MethodCallHandler
import codec.ProtocolCodec
import java.nio.ByteBuffer

/**
 * The raw handler that a channel sets on its messenger. Kind 16 decodes a message for a
 * MessageListener and encodes its answer; kind 18 decodes a method call for a MethodCallHandler,
 * whose result is encoded as an envelope.
 */
class ChannelAdapter(
    private val kind: Int,
    private val channel: RelightSyncHelper,
    @Suppress("UNUSED_PARAMETER") unused: Boolean,
    private val handler: Any,
) : BinaryMessageHandler {
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: ByteBuffer?, reply: BinaryReply) {
        when (kind) {
            16 -> {
                val codec = channel.resource as MessageCodec<Any?>
                try {
                    (handler as MessageListener).onMessage(
                        codec.decode(message),
                        NativeBridgeHandler({ value: Any? -> reply.reply(codec.encode(value)) }, null),
                    )
                } catch (error: RuntimeException) {
                    // An exception must not leave the sender waiting, so it gets an empty answer.
                    Logger.error("Channel#${channel.holder}", "Failed to handle message", error)
                    reply.reply(null)
                }
            }
            else -> {
                val codec = channel.resource as ProtocolCodec
                try {
                    val call = codec.decodeMessageCall(message)
                    (handler as MethodCallHandler).handleCall(call, ReplyCallback(NativeBridgeHandler(call, channel), reply, 1))
                } catch (error: RuntimeException) {
                    Logger.error("MethodChannel#${channel.holder}", "Failed to handle method call", error)
                    reply.reply(codec.encodeErrorWithDetails("error", error.message, null))
                }
            }
        }
    }
}
