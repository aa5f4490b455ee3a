/*
 * Does the same dispatch as the plain handler but is bound to a CreativeCameraController and the
 * V3 message types. Opcode 0 passes a CameraCreativeHandshakeRequestV3 to negotiateV3, and any
 * other opcode passes a CameraCreativeIntentV3 to applyIntent. A success reply is a one-element
 * list and a failure reply is a three-element list.
 */
package app.camera2

import android.util.Log
import app.camera.creative.CreativeCameraController
import app.image.NativeBridgeHandler
import channels.MessageListener

class CameraCreativeHostApiV3Handler(
    val api: CreativeCameraController,
    val opcode: Int
) : MessageListener {
    override fun onMessage(message: Any?, reply: NativeBridgeHandler) {
        when (opcode) {
            0 -> {
                // An empty list makes args[0] throw before the try, and so does a wrong element
                // type, so such messages get no reply from here.
                val args = message as List<Any?>
                val request = args[0] as CameraCreativeHandshakeRequestV3
                val wrapped: List<Any?> = try {
                    listOf(api.negotiateV3(request))
                } catch (exception: Throwable) {
                    // Errors are replied as [code, message, details]
                    if (exception is ChannelFailureException) {
                        // A ChannelFailureException keeps its own code, message and details, so
                        // the caller sees exactly the values it was thrown with.
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                reply.send(wrapped)
            }
            else -> {
                // This branch is reached for any opcode other than 0, not only for 1.
                val args = message as List<Any?>
                val intent = args[0] as CameraCreativeIntentV3
                val wrapped: List<Any?> = try {
                    listOf(api.applyIntent(intent))
                } catch (exception: Throwable) {
                    if (exception is ChannelFailureException) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                reply.send(wrapped)
            }
        }
    }
}
