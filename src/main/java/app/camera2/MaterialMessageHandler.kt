/*
 * Answers a channel message by calling one CreativeCameraController member chosen by kind and
 * sending back a list: one element on success, three on failure. The incoming message is never
 * read; kind 0 returns sparkleCounter and any other kind calls rotateSparkle.
 */
package app.camera2

import android.util.Log
import app.camera.creative.CreativeCameraController
import app.image.NativeBridgeHandler
import channels.MessageListener

class MaterialMessageHandler(private val api: CreativeCameraController?, private val kind: Int) :
    MessageListener {
  override fun onMessage(message: Any?, reply: NativeBridgeHandler) {
    when (kind) {
      0 -> {
        var wrapped: List<Any?>
        try {
          wrapped = listOf((api as CreativeCameraController).sparkleCounter)
        } catch (exception: Throwable) {
          wrapped = if (exception is ChannelErrorException) {
            listOf(exception.code, exception.message, exception.details)
          } else {
            // For IllegalStateException("busy") this yields ["IllegalStateException",
            // "java.lang.IllegalStateException: busy", "Cause: null, Stacktrace: ..."].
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
        var wrapped: List<Any?>
        try {
          wrapped = listOf((api as CreativeCameraController).rotateSparkle())
        } catch (exception: Throwable) {
          wrapped = if (exception is ChannelErrorException) {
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
