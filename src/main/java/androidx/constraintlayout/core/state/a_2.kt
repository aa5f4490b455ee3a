package androidx.constraintlayout.core.state

import channels.ReplyCallback
import codec.RemoteCallException

/**
 * The reply to a generated Flutter API call without a return value (kinds 7, 8 and 9: the
 * camera creative selectionChanged of API versions 2, 3 and 4). A list of more than one entry
 * is the error (code, message, details); any other list is success; no reply means the Dart side
 * never answered on [channelName].
 */
class a_2(
    @JvmField val kind: Int,
    @JvmField val channelName: String,
    @JvmField val callback: (Result<Unit>) -> Unit,
) : ReplyCallback {

    override fun reply(reply: Any?) {
        if (reply !is List<*>) {
            callback(
                Result.failure(
                    RemoteCallException(
                        "channel-error",
                        "Unable to establish connection on channel: '$channelName'.",
                        "",
                    ),
                ),
            )
            return
        }
        if (reply.size > 1) {
            callback(Result.failure(RemoteCallException(reply[0] as String, reply[1] as String?, reply[2])))
        } else {
            callback(Result.success(Unit))
        }
    }
}
