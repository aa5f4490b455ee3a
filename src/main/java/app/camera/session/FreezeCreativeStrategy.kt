/*
 * Presentation session that delegates snapshot creation to freezer; apart from the activation
 * notifications, its lifecycle hooks do nothing. run calls the freezer synchronously and reports
 * right away, returning a no-op cancelable. A thrown exception becomes SNAPSHOT_INVALID, as does a
 * null snapshot for any effect other than NONE; every other result is reported as success.
 */
package app.camera.session

import app.camera3.CameraInteractionHandler
import app.camera3.CameraResultHandler
import androidx.media3.exoplayer.analytics.a_2
import animal.collage.snapshot.CreativeEffectId
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope

class FreezeCreativeStrategy(
    private val surface: CreativeEffectId,
    val activation: CameraResultHandler,
    val freezer: a_2,
) : PresentationSession {

    override fun getSurface() = surface

    override fun setListener(listener: CameraInteractionHandler) {
    }

    override fun onGenerationChanged(state: CreativePresentationState) {
        activation.onCameraEvent(surface)
    }

    override fun onGenerationEnded(state: CreativePresentationState) {
        activation.onCameraEvent(surface)
    }

    override fun attach(outcome: FreezeOutcome, state: CreativePresentationState) {
    }

    override fun deactivate() {
    }

    override fun release() {
    }

    override fun run(context: CreativeCaptureContext, callback: androidx.core.view.inputmethod.TaggedCallbackAdapter): Cancelable {
        val result = runCatching {
            freezer.a(context)
        }
        val none: Cancelable = Cancelable.DEFAULT_INSTANCE
        if (result.isSuccess) {
            val snapshot = result.getOrNull() as CreativeEffectSnapshotEnvelope?
            if (surface != CreativeEffectId.NONE && snapshot == null) {
                callback.handleResult(FailedOutcome(FailureReason.SNAPSHOT_INVALID))
            } else {
                callback.handleResult(SucceededOutcome(snapshot))
            }
            return none
        }
        callback.handleResult(FailedOutcome(FailureReason.SNAPSHOT_INVALID))
        return none
    }

}
