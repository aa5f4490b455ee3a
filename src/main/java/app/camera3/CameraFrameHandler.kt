package app.camera3

import app.camera4.StarCollageVisionTracking

/** Receives each collage vision tracking result that VisionTracker accepts for the current frame. */
fun interface CameraFrameHandler {
    fun invoke(tracking: StarCollageVisionTracking)
}
