/*
 * Handles one CameraCreativeHostApiV4 call. Operation 0 decodes a CameraCreativeHandshakeRequestV4
 * and calls negotiateV4, and every other operation decodes a CameraCreativeIntentV4 and calls
 * applyModeIntent. A result is replied as a one-element list, and any Throwable as a three-element
 * error list.
 */
package app.camera2

import app.camera.creative.CreativeCameraController
import app.image.NativeBridgeHandler
import channels.MessageListener

class CameraCreativeV4Handler(private val api: CreativeCameraController?, private val operation: Int) : MessageListener {
      override fun onMessage(messageListener: Any?, reply: NativeBridgeHandler) {
        when (operation) {
      0 -> {
// The first parameter holds the incoming message and must be a list with the request at index 0.
// This cast sits outside try, so a wrong shape throws before any reply.
val message = messageListener as List<Any?>
        val request = message[0] as CameraCreativeHandshakeRequestV4
        var wrapped: List<Any?>
        try {
          // api is nullable, and a null api makes this cast throw inside try, so it is replied as
          // an error rather than escaping.
          wrapped = listOf((api as CreativeCameraController).negotiateV4(request))
        } catch (exception: Throwable) {
          wrapped =
            if (exception is ChannelRejectionException) {
              listOf<Any?>(
                exception.code,
                exception.message,
                exception.details

          )
        }
        else {
          listOf<Any>(
            exception::class.java.simpleName,
            exception.toString(),
            "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(exception)

          )
        }
      }
        reply.reply(wrapped)
      }
      else -> {
val message = messageListener as List<Any?>
        val request = message[0] as CameraCreativeIntentV4
        var wrapped: List<Any?>
        try {
          wrapped = listOf((api as CreativeCameraController).applyModeIntent(request))
        } catch (exception: Throwable) {
          wrapped =
            if (exception is ChannelRejectionException) {
              listOf<Any?>(
                exception.code,
                exception.message,
                exception.details

          )
        }
        else {
          listOf<Any>(
            exception::class.java.simpleName,
            exception.toString(),
            "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(exception)

          )
        }
      }
        reply.reply(wrapped)
      }
    }
  }
}
