/*
 * Decodes one incoming AppHostApiV2 call, runs it and sends a wrapped result back, with the
 * operation index fixed at construction choosing the branch. Handshake, flutter ready, route and
 * diagnostics forward to the api cast to AlignmentBackend. Page ready and container close instead
 * check EngineBridge session state and pass the event to EngineBridge.runOnMain. Every branch
 * catches any Throwable from its work and turns it into an error reply, so once the argument has
 * been decoded, reply.reply is called exactly once.
 */
package app.camera2

import app.camera.creative.EngineBridge
import app.image.NativeBridgeHandler
import app.onboarding.AlignmentBackend
import channels.MessageListener

/**
 * Operation 0 is handshake, 1 is flutter ready, 2 is page ready, 3 is container close and 5 is a
 * route request. Any other value is diagnostics. Success replies hold one element and error
 * replies hold three.
 */
class AppHostApiV2Handler(private val api: EncoderRefs, private val operation: Int) : MessageListener {
      /**
       * The message must be a list whose first element has the type the branch expects. These
       * casts run before try, so a message of the wrong shape throws out of onMessage and reply is
       * never called.
       */
      override fun onMessage(message: Any?, reply: NativeBridgeHandler) {
        when (operation) {
      0 -> {
val args = message as List<Any?>
        val request = args[0] as BridgeHandshakeRequest
        var wrapped: List<Any?>
        try {
          // api is typed EncoderRefs but is cast to AlignmentBackend here. An api of another type
          // throws inside try and comes back as a three-element error reply.
          wrapped = listOf((api as AlignmentBackend).handshake(request))
        } catch (exception: Throwable) {
          // A CaptureException is replied as its code, message and details. Any other Throwable
          // carries its class name, toString, and cause with stack trace.
          wrapped =
            if (exception is CaptureException) {
              listOf<Any?>(
                exception.code,
                exception.message,
                exception.details

          )
        }
        else {
          // Example: an IllegalStateException("busy") with no cause replies
          // ["IllegalStateException", "java.lang.IllegalStateException: busy", "Cause: null,
          // Stacktrace: ..."].
          listOf<Any>(
            exception::class.java.simpleName,
            exception.toString(),
            "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(exception)

          )
        }
      }
        reply.reply(wrapped)
      }
      1 -> {
val args = message as List<Any?>
        val event = args[0] as FlutterReadyEvent
        var wrapped: List<Any?>
        try {
          wrapped = listOf((api as AlignmentBackend).reportFlutterReady(event))
        } catch (exception: Throwable) {
          wrapped =
            if (exception is CaptureException) {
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
      2 -> {
val args = message as List<Any?>
        val event = args[0] as FlutterPageReadyEvent
        var wrapped: List<Any?>
        try {
          // Page ready never calls api. An unknown session is rejected with "invalid_session", and
          // a valid session whose pending page is another (or none) with "stale_route".
          val result: HostOperationResult =
            if (!EngineBridge.isActive(event.sessionId)) {
              // createRequest builds the rejection result from the given code. That result is
              // replied as a normal one-element list, not through the error path.
              EngineBridge.createRequest("invalid_session")
            } else if ((EngineBridge.pendingQueue.error as FlutterRouteRequest?)?.requestId != event.requestId) {
              EngineBridge.createRequest("stale_route")
            } else {
              // The event reaches runOnMain only after both checks pass. The ok result echoes
              // event.requestId and uses nothing returned by that call.
              EngineBridge.runOnMain(androidx.compose.runtime.snapshots.f_2<Unit>(event, 9))
              HostOperationResult(true, "ok", event.requestId)
            }
          wrapped = listOf(result)
        } catch (exception: Throwable) {
          wrapped =
            if (exception is CaptureException) {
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
      3 -> {
val args = message as List<Any?>
        val request = args[0] as FlutterCloseRequest
        var wrapped: List<Any?>
        try {
          val result: HostOperationResult =
            if (!EngineBridge.isActive(request.sessionId)) {
              EngineBridge.createRequest("invalid_session")
            } else {
              EngineBridge.runOnMain(androidx.compose.runtime.snapshots.f_2<Unit>(request, 8))
              // The ok result is built from request.requestId once runOnMain returns.
              HostOperationResult(true, "ok", request.requestId)
            }
          wrapped = listOf(result)
        } catch (exception: Throwable) {
          wrapped =
            if (exception is CaptureException) {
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
      5 -> {
val args = message as List<Any?>
        val request = args[0] as FlutterRouteRequest
        var wrapped: List<Any?>
        try {
          // Route requests arrive here through the separate app.route.v2 channel that
          // AppHostApiV2Setup registers with index 5.
          wrapped = listOf((api as AlignmentBackend).requestRoute(request))
        } catch (exception: Throwable) {
          wrapped =
            if (exception is CaptureException) {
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
// Any operation not matched above lands here. That includes 4, which AppHostApiV2Setup assigns to
// reportFlutterDiagnostic, and any unexpected index would also be decoded as a diagnostic event.
val args = message as List<Any?>
        val event = args[0] as FlutterDiagnosticEvent
        var wrapped: List<Any?>
        try {
          wrapped = listOf((api as AlignmentBackend).reportFlutterDiagnostic(event))
        } catch (exception: Throwable) {
          wrapped =
            if (exception is CaptureException) {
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
