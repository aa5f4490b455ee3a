/*
 * Turns the raw answer to a sent channel message into one callback call, choosing how to read the
 * channel's resource by kind: kind 0 treats it as a MessageCodec and passes the decoded value to a
 * ReplyCallback, while any other kind treats it as a ProtocolCodec envelope decoder feeding a
 * ResultCallback.
 */
package channels

import app.devicemodel.RelightSyncHelper
import app.util.Logger
import bridge.BinaryReply
import codec.MessageCodec
import codec.ProtocolCodec
import codec.RemoteCallException
import codec.ResultCallback
import java.nio.ByteBuffer

/**
 * Decodes the answer to a message the channel sent. Kind 0 answers a message channel's
 * ReplyCallback; kind 1 a method channel's ResultCallback (no answer, a result or an error).
 */
class ReplyAdapter(private val channel: RelightSyncHelper, private val callback: Any, private val kind: Int) : BinaryReply {
    @Suppress("UNCHECKED_CAST")
    override fun reply(reply: ByteBuffer?) {
        try {
            when (kind) {
                0 -> (callback as ReplyCallback).reply((channel.resource as MessageCodec<Any?>).decode(reply))
                else -> {
                    val result = callback as ResultCallback
                    // A null buffer means the other side sent no answer, so onNoReply is called
                    // and nothing is decoded.
                    if (reply == null) {
                        result.onNoReply()
                    } else {
                        try {
                            result.onSuccess((channel.resource as ProtocolCodec).decodeEnvelope(reply))
                        } catch (error: RemoteCallException) {
                            result.onError(error.code, error.message, error.details)
                        }
                    }
                }
            }
        } catch (error: RuntimeException) {
            // Other runtime failures are logged under the channel's holder and not rethrown, such
            // as a decode error or a callback or resource of the wrong type.
            Logger.error("Channel#${channel.holder}", "Failed to handle the reply", error)
        }
    }
}
