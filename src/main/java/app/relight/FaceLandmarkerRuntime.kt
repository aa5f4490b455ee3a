/*
 * Bundles a FaceLandmarker with its delegate name and initialization time in milliseconds.
 */
package app.relight

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

data class FaceLandmarkerRuntime(
    val faceLandmarker: FaceLandmarker,
    val delegateName: String,
    val initElapsedMs: Long
)
