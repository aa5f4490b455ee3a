package events

import animal.collage.snapshot.CreativeEffectId

/** Told which creative effect became active or changed generation on the camera home. */
interface CameraEventListener {
    fun onCameraEvent(event: CreativeEffectId)
}
