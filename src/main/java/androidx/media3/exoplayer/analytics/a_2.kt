package androidx.media3.exoplayer.analytics

import app.camera.creative.CameraOverlayController
import app.camera.session.CreativeCaptureContext
import app.image.NativeBridgeHandler
import app.util.ThreadPools
import codec.MethodCallHandler
import codec.ResultCallback

/**
 * Two small jobs of the creative camera. Kind 15 handles the calls the overlay engine (extra)
 * makes on the "lumaq/camera_creative_overlay" channel of its controller (target): "ready" marks
 * the overlay ready and shows it when everything else is, "collapse" (argument: the source, such
 * as "creative" or "slider") collapses it and answers once collapsed. As a freezer, [a] takes the
 * creative snapshot of a capture from the function held in target.
 */
class a_2(
    @JvmField val target: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : MethodCallHandler {

    override fun handleCall(call: NativeBridgeHandler, result: ResultCallback) {
        val controller = target as CameraOverlayController
        // Calls from an engine that has since been replaced or destroyed are not answered.
        if (controller.engine !== extra) {
            result.onNoReply()
            return
        }
        when (call.primary as String?) {
            "ready" -> ThreadPools.postToMain {
                controller.isReady = true
                controller.notifyShowIfReady()
                result.onSuccess(null)
            }
            "collapse" -> ThreadPools.postToMain(
                androidx.media3.common.util.f_2(controller, 8, call.secondary as String? ?: "", result),
            )
            else -> result.onNoReply()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun a(context: CreativeCaptureContext): Any? = (target as (CreativeCaptureContext) -> Any?).invoke(context)
}
