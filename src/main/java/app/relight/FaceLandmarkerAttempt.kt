/*
 * Carries the outcome of one face-landmarker run: a nullable result, error text and exception.
 */
package app.relight

data class FaceLandmarkerAttempt(
    val result: FaceDetectionResult?,
    val error: String?,
    val exception: Exception?,
)
