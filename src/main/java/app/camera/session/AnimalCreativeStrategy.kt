/*
 * Presentation session for the animal co-photo effect that turns a prepared selection into a
 * capture snapshot. onGenerationEnded marks the session active, while onGenerationChanged only
 * re-notifies the activation handler. deactivate clears the active flag, bumps epoch, cancels
 * pending work, drops freezeResult and resets the host's preview overlay. run succeeds only while
 * the session is active, holds a freezeResult and sees a right-angle capture orientation, and it
 * reports synchronously through the callback. FreezeCallback reads epoch and active before it
 * stores a selection into freezeResult.
 */
package app.camera.session

import animal.collage.snapshot.AnimalCoPhotoSnapshot
import animal.collage.snapshot.CreativeEffectId
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope
import animal.collage.snapshot.MaterialAssetDescriptor
import pelnerex.gallery.PreparedSelection
import androidx.core.view.inputmethod.TaggedCallbackAdapter
import app.camera3.CameraInteractionHandler
import app.camera3.CameraResultHandler

class AnimalCreativeStrategy(
    val activation: CameraResultHandler,
) : PresentationSession {
    private val surface = CreativeEffectId.ANIMAL_CO_PHOTO

    override fun getSurface() = surface

    var host: CameraInteractionHandler? = null
    var active = false
    var pending: Cancelable = Cancelable.DEFAULT_INSTANCE
    var freezeResult: PreparedSelection? = null
    var epoch = 0L

    override fun setListener(listener: CameraInteractionHandler) {
        host = listener
    }

    override fun onGenerationChanged(state: CreativePresentationState) {
        activation.onCameraEvent(surface)
    }

    override fun onGenerationEnded(state: CreativePresentationState) {
        active = true
        activation.onCameraEvent(surface)
    }

    override fun deactivate() {
        active = false
        // Any FreezeCallback created before this call now carries an older sequence and drops its
        // result.
        epoch++
        pending.cancel()
        pending = Cancelable.DEFAULT_INSTANCE
        freezeResult = null
        val current = host
        if (current != null) {
            val overlay = current.activity.animalCoPreviewOverlayView
            overlay.setAnimalActive(false)
            // The bitmap's pixel memory is released before the reference is cleared, so the
            // overlay keeps no recycled bitmap.
            overlay.bitmap?.recycle()
            overlay.bitmap = null
        }
    }

    override fun attach(outcome: FreezeOutcome, state: CreativePresentationState) {
    }

    override fun release() {
        // Deactivating first lets the overlay cleanup run while host is still set.
        deactivate()
        host = null
    }

    override fun run(
        context: CreativeCaptureContext,
        callback: TaggedCallbackAdapter,
    ): Cancelable {
        // takeIf yields null when the session is inactive, so a leftover freezeResult is not used.
        val selection = freezeResult?.takeIf { active }
        val none: Cancelable = Cancelable.DEFAULT_INSTANCE
        // An orientation of 45, for example, is not in the list and ends with SNAPSHOT_INVALID.
        if (selection != null && context.captureOrientationState in orientations) {
            val region = selection.identity
            val material = selection.material
            val payload = AnimalCoPhotoSnapshot(
                1,
                selection.catalogSchemaVersion,
                selection.configVersion,
                region.playId,
                region.categoryId,
                region.themeId,
                region.materialId,
                MaterialAssetDescriptor(material.sha256, material.pixelWidth, material.pixelHeight),
                "animal_vertical_split_v1",
                context.captureOrientationState,
            )
            callback.handleResult(SucceededOutcome(CreativeEffectSnapshotEnvelope(2, surface, payload)))
            // The result was already delivered, so the caller gets a cancelable that has nothing
            // left to stop.
            return none
        }
        callback.handleResult(FailedOutcome(FailureReason.SNAPSHOT_INVALID))
        return none
    }

    private companion object {
        /**
         * The only capture orientation values run accepts.
         */
        val orientations = listOf(0, 90, 180, 270)
    }
}
