/*
 * Applies a prepared LUT to the camera preview once the request is confirmed current. run drops
 * stale work by comparing key and generation with the activity, then validates the LUT, rechecks
 * the view's latest generation, stores a new LutState and schedules a render.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import app.camera4.LutState
import app.camera4.PreviewLutRequestKey
import app.camera6.CameraPreviewLutOption
import lut.CubeLutData

class LutPreviewTask(
    private val activity: CameraCaptureActivity,
    private val requestKey: PreviewLutRequestKey,
    private val requestGeneration: Int,
    private val lut: CubeLutData,
    private val settings: CameraPreviewLutOption,
    private val animate: Boolean,
) : Runnable {
    override fun run() {
        if (requestKey != activity.activeLutRequestKey || requestKey.requestGeneration != activity.activeGeneration) return
        val previewView = activity.previewView
        val data = lut.data
        val size = lut.size
        val strength = settings.strength
        // The stale checks come first, so an outdated request with a wrong size or strength
        // returns quietly instead of throwing.
        require(size == 64) { "Realtime camera preview requires a 64\u00b3 LUT" }
        require(strength in 0.0f..1.0f) { "Preview LUT strength must be within [0,1]" }
        // The view has already moved on to a newer request.
        if (requestKey.requestGeneration != previewView.latestGeneration.get()) return
        previewView.lutReference.set(LutState(requestKey, requestGeneration, data, size, strength))
        if (!animate) {
            previewView.alpha = 0.0f
        }
        previewView.scheduleRender()
    }
}
